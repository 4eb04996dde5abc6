package co.midalor.sdk.core;

import co.midalor.sdk.system.IOperationManager;
import co.midalor.util.logger.RaveLog;

/**
 * A helper to defensively paginate API calls while returning defensive results back to the client code. Implementors can choose to
 * just retrieve an N number of pages or continue to retrieve pages until the end is reached. The result is a series of callbacks that
 * will be invoked also defensively while guaranteeing that uncaught exceptions thrown from client code won't crash SDK.
 */
public abstract class PaginationHelper<T>	{
	/**
	 * Tag passed to RaveLog for every error logged by this helper and its subclasses.
	 */
	protected static final String TAG = "PaginationHelper";
	/**
	 * Generic type T is erased at runtime, so this class is the only runtime check that a result
	 * really is a page container before the cast to T.
	 */
	private Class<?> containerType;
	
	public interface PaginationCallback<T> {
		
		/**
		 * Called to notify pagination has started and before the first page is retrieved. An implementor can use this method
		 * to reset some variables or to show a progress. Keep in mind that the pagination can only finish successfully or
		 * with an error, i.e.: onFailure(), but never with both. 
		 */
		public void onPaginationStart();
		
		/**
		 * Called every time a page is retrieved from the server.
		 * @param offset The offset of the containerPage.
		 * @param page The actual result of retrieving the new page.
		 */
		public void onNextPage(int offset, T page);
		
		/**
		 * Called only once after the pagination has finished successfully. If an implementor needs to hide a progress indicator
		 * then this is the place, but keep in mind also that onFailure() could be called instead.
		 */
		public void onPaginationFinished();

		
		/**
		 * Called every time an error occurred in an underlying retrieval method. Note that pagination can only finish
		 * either by successfully paginating through all the pages or failing. So onPaginationFinished() will never be called
		 * after onFailure() and viceversa.
		 * @param errorMessage Any error messages to help during development and debugging.
		 */
		public void onFailure(String errorMessage);
	}
	
	
	/**
	 * containerType must match the object that getChunkAtOffset publishes; any other class makes
	 * every page end in onFailure.
	 */
	public PaginationHelper(Class<?> containerType) {
		this.containerType = containerType;
	}
	
	/**
	 * This will trigger the retrieval of every page starting at offset 0.
	 * @param paginationCallback A series of callbacks that can receive results / errors or report on the progress of the pagination.
	 */
	public void getAllPages(final PaginationCallback<T> paginationCallback)	{
		// Starts at 0 so that onPaginationStart fires on the first page.
		getPages(paginationCallback, 0, true);
	}
	
	/**
	 * This will trigger the retrieval as little as one page starting at the given offset.
	 * @param offset The starting offset to paginate from.
	 * @param paginationCallback A series of callbacks that can receive results / errors or report on the progress of the pagination.
	 */
	public void getPagesFromOffset(int offset, final PaginationCallback<T> paginationCallback)	{
		// Fetches exactly one page and then calls onPaginationFinished. onPaginationStart fires
		// only when offset is 0.
		getPages(paginationCallback, offset, false);
	}
	
	/**
	 * This needs to be extended by every implementation of {@link PaginationHelper} and serves the purpose to retrieve
	 * one "chunk" of the response, usually 1 page.
	 * @param offset The offset to start retrieving the page/chunk.
	 * @param operationCallback The {@link IOperationManager.IOperationCallback} where callbacks need to be received. Note that it is safe to pass
	 * an {@link IOperationManager.IOperationCallback} to the {@link IOperationManager} returning call since this interface is responsible for 
	 * containing calls to client code.
	 */
	protected abstract void getChunkAtOffset(final int offset, IOperationManager.IOperationCallback operationCallback);
	
	/**
	 * While retrieving multiple pages, this needs to be used in order to return the current count of result items in a page.
	 * Implementors need to add this wisely since some endpoints might return different types of objects to be counted.
	 * @param pageContainer The page/chunk of items retrieved as result.
	 * @return The count of items in this chunk.
	 */
	protected abstract int getCount(T pageContainer);
	
	/**
	 * This is the main switch that will stop pagination from continuing. The strategy is up to the implementor and will
	 * be presented with a page result to make this determination.
	 * @param nextOffset The next offset calculated by automatically adding up the current count to the offset.
	 * @param container The page result container so it can be deeply inspected.
	 * @return True to continue paginating, false to stop.
	 */
	protected abstract boolean shouldContinue(int nextOffset, T container);	
	
	/**
	 * Each next page is requested from inside the previous page's callback, so pages arrive
	 * strictly in order and one at a time. Callbacks for a page run before the next request
	 * starts: start (offset 0 only), then onNextPage, then either the next request or finished. A
	 * failure on any page ends the run with onFailure, and pages already delivered stay delivered.
	 */
	protected void getPages(final PaginationCallback<T> paginationCallback, final int offset, final boolean enumerateToEnd)	{
		//Get the current chunk
		getChunkAtOffset(offset, new IOperationManager.IOperationCallback() {
			public void publishResult(int operationCode, Object resultObj)	{
				
				//The result arrives as a plain Object, so make sure it is of the expected container class
				if (containerType.isInstance(resultObj) == true) {
					// Unchecked cast, guarded by the isInstance test above.
					T container = (T) resultObj;
				
				//Notify onStart if it is the first time we reach the method
				if (offset == 0)	{
					// Runs after the first page has arrived, not before its request. If that first
					// page fails, onFailure is called without any onPaginationStart.
					try	{
						paginationCallback.onPaginationStart();
					} catch (Throwable t)	{
						RaveLog.e(TAG, "Error inside the onPaginationStart callback implemented in " + paginationCallback.getClass().getName(), t);
					}
				}

				//Callback with this chunk
				try	{
					paginationCallback.onNextPage(offset, container);
				} catch (Throwable t)	{
					RaveLog.e(TAG, "Error inside the onNextPage callback implemented in " + paginationCallback.getClass().getName(), t);
				}
				
				//Continue enumerating pages?
				if (enumerateToEnd == true)	{
					//Next offset
					int nextOffset = offset + getCount(container);
					
					// If getCount returns 0, nextOffset equals offset, and returning true
					// re-requests the same page without end. For example, offset 40 with 20 items
					// gives nextOffset 60.
					if (shouldContinue(nextOffset, container) == true)	{
						getPages(paginationCallback, nextOffset, enumerateToEnd);
					} else	{
						safePaginationFinished(paginationCallback);
					}
				} else	{
					safePaginationFinished(paginationCallback);
				}
				} else {
					String errorMessage = "Container returned doesn't match expected type" + containerType.getName();
					safePaginationFailed(paginationCallback, errorMessage);
				}
			}
			
			// Errors from the underlying request end pagination at this page; no further pages are
			// requested.
			public void error(int errorCode, String message)	{
				safePaginationFailed(paginationCallback, message);
			}

			private void safePaginationFinished(final PaginationCallback<T> paginationCallback)	{
				try	{
					paginationCallback.onPaginationFinished();
				} catch (Throwable t)	{
					RaveLog.e(TAG, "Error inside the onPaginationFinished callback implemented in " + paginationCallback.getClass().getName(), t);
				}
			}
			
			/**
			 * Calls onFailure defensively by wrapping it with a try/catch, so exceptions thrown in client code are caught.
			 */
			private void safePaginationFailed(final PaginationCallback<T> paginationCallback, String message)	{
				try	{
					paginationCallback.onFailure(message);
				} catch (Throwable t)	{
					RaveLog.e(TAG, "Error inside the onPaginationFailed callback implemented in " + paginationCallback.getClass().getName(), t);					
				}
			}
		});
	}
}
