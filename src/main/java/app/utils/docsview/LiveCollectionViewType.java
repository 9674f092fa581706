/*
 * State entry tied to a live collection view, which reports its type as the fixed string
 * LiveCollectionView.
 */
package app.utils.docsview;

import t3.utils.state.StateBase;

class LiveCollectionViewType extends StateBase {

    final LiveCollectionView owner;

    LiveCollectionViewType(LiveCollectionView owner) {
        this.owner = owner;
    }

    @Override
    public String getType() {
        return "LiveCollectionView";
    }

}
