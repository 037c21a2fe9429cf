package WelraTec;

/**
 * Told which page of a result a later call should fetch.
 */
public interface PageProvider {

	/**
	 * Only records the page; the fetch happens in a later call.
	 */
	void setPage(String page);
}
