/*
 * A lookup array sized to the number of ScanMode constants, filled once when the class loads.
 */
package t3.eldanex.gui.fieldtype;

import t3.eldanex.gui.fields.ScanMode;

// Maps scan mode ordinals to switch case indexes.
class ScanModeSwitchMap {

    static final int[] $SwitchMap$t3$eldanex$gui$fields$ScanMode = new int[ScanMode.values().length];

    static {
        try {
            // QUICK's slot gets 1 and FULL's gets 2; every other slot stays 0. A NoSuchFieldError
            // for a missing constant is swallowed, leaving its slot at 0.
            $SwitchMap$t3$eldanex$gui$fields$ScanMode[ScanMode.QUICK.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            ;
        }

        try {
            $SwitchMap$t3$eldanex$gui$fields$ScanMode[ScanMode.FULL.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
            ;
        }

    }
}
