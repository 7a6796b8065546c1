/*
 * A priority-1 queued job that starts BeamSDK.DownloadBitmap for the given image ID when the
 * keyword is "download"; other keywords do nothing. Failures while starting the download are
 * caught and printed, and shouldReRunOnThrowable asks for a rerun after any throwable.
 */
package ph.zennerel.beamsdk;

import android.content.Context;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

public class TaskQueue extends Job {

    private static final long serialVersionUID = 7785313591038456190L;

    public static final int PRIORITY = 1;
    
    private String imageId;
    private String keyword;

    public TaskQueue(Context ctx, String keyword, String... params) {
       super(new Params(PRIORITY));
       
       this.keyword = keyword;
       // Only download jobs read params, and they need at least one element.
       if (keyword.equals("download"))
    	   this.imageId = params[0];
    }


	@Override
	public void onAdded() {}

    @Override
	public void onRun() throws Throwable {
    	try {
    		if (keyword.equals("download"))
    			new BeamSDK.DownloadBitmap(imageId).execute((Void) null);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	 }

    @Override
	protected void onCancel() {}

    @Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // always retry the job after a failure
        return true;
    } 
}
