/*
 * Each mode carries a prefix: DEFAULT's is empty and every other mode's is its name plus a colon,
 * for example "AGGREGATION:".
 */
package app.utils.docsview;

public enum ViewMode {

	DEFAULT(""),

	INTELLISHELL,

	MAP_REDUCE,

	AGGREGATION,

	SQL_QUERY,

	EXPORT;

	private String prefix;

	ViewMode(String prefix){
		this.prefix = prefix;
	}

	ViewMode(){
		this.prefix = this + ":";
	}

	public String getPrefix(){

		return this.prefix;
	}
}
