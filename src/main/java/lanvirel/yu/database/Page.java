/*
 * Holds paging state: page size and number, records loaded so far, and the total record count,
 * which together decide whether more data remains.
 */
package lanvirel.yu.database;

public class Page {
	
	public int currentpagenum;
	public int pagesize;
	public int currentloadedrecordnum = 0;
	/**
	 * -1 means the total is not yet known, so isHasMoreData returns false until
	 * setTotalRecordNumber supplies a count.
	 */
	private int totalRecordNumber = -1;
	
	public static final String KEY_PAGE = "p";
	public static final String KEY_COUNT = "s";
	

	public Page(int pagesize, int currentpagenum) {
		this.pagesize = pagesize;
		this.currentpagenum = currentpagenum;
	}

	public int getTotalRecordNumber() {
		return totalRecordNumber;
	}
	
	public void increaseCurrentloadedrecordnum(int i) {
		currentloadedrecordnum += i;
	}

	public void setTotalRecordNumber(int new_count) {
		totalRecordNumber = new_count;
		
	}

	public boolean isHasMoreData() {	
        //check to see if more data is available
        return (currentloadedrecordnum < totalRecordNumber);		
	}

}
