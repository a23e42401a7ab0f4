/*
 * Callback interface receiving a page load's response code and body text.
 */
package app.net;

public interface PageLoadCallback {

	public void onResult(int responseCode, String data);
}
