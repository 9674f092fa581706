package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

/**
 * Marks a rule tree element that stands in for content not there yet; it shows no label.
 */
interface PlaceholderNode {
}
