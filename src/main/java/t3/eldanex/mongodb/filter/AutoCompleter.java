/*
 * Attaches a JFace proposal pop-up to a combo. The pop-up offers the names from a fixed array that
 * start with the text before the caret, ignoring case unless asked not to. While the pop-up is
 * open, the combo carries the KeyBindings.SUSPENDED flag, and closing the pop-up clears it.
 * uninstall turns the adapter off.
 */
package t3.eldanex.mongodb.filter;

import java.util.Arrays;
import java.util.Locale;

import org.eclipse.jface.fieldassist.ComboContentAdapter;
import org.eclipse.jface.fieldassist.ContentProposal;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalListener2;
import org.eclipse.swt.widgets.Combo;

import t3.utils.keys.KeyBindings;

/**
 * Offers the names that start with the text typed in a combo, in a pop-up under it.
 */
public class AutoCompleter {

    private final ContentProposalAdapter adapter;

    public AutoCompleter(Combo combo, String[] names) {
        this(combo, names, false);
    }

    public AutoCompleter(Combo combo, String[] names, boolean caseSensitive) {
        adapter = new ContentProposalAdapter(combo, new ComboContentAdapter(), (contents, position) -> {
            // Only text before the caret counts: for "nam|e", "nam" matches "name" and "names".
            String typed = contents.substring(0, position);
            // Locale.ROOT keeps case folding the same whatever the user's locale is.
            return Arrays.stream(names).filter(name -> caseSensitive ? name.startsWith(typed)
                    : name.toLowerCase(Locale.ROOT).startsWith(typed.toLowerCase(Locale.ROOT)))
                    .map(ContentProposal::new).toArray(IContentProposal[]::new);
        }, null, null);
        // An accepted name replaces the whole combo text rather than being inserted at the caret.
        adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
        // Enter picks a name while the pop-up is open, rather than running the combo's command
        adapter.addContentProposalListener(new IContentProposalListener2() {
            @Override
            public void proposalPopupOpened(ContentProposalAdapter source) {
                combo.setData(KeyBindings.SUSPENDED, Boolean.TRUE);
            }

            @Override
            public void proposalPopupClosed(ContentProposalAdapter source) {
                // Setting null removes the flag.
                combo.setData(KeyBindings.SUSPENDED, null);
            }
        });
    }

    /** Offers nothing more. */
    public void uninstall() {
        adapter.setEnabled(false);
    }
}
