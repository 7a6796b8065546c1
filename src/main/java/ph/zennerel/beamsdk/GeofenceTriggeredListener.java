/*
 * Handles geofence intents on the IntentService worker thread and passes them to the SDK. On enter
 * events it maps the triggering geofences' request IDs to BeamLocations, resets
 * BeamSDK.triggeredLocationIndex and calls checkGeofenceType. On exit events it sends dwell time
 * for the matched locations. Error events and other transitions are only logged, and every
 * exception is caught so that one bad intent cannot stop the service.
 */
package ph.zennerel.beamsdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.sample.geofencing.GeofenceErrorMessages;

import java.util.ArrayList;
import java.util.List;

import ph.zennerel.model.BeamLocation;

public class GeofenceTriggeredListener extends IntentService {

    protected static final String TAG = "Tag";
    private BeamSDK beamSDK;

    public GeofenceTriggeredListener() {
        super(TAG);
    }

    @Override
    public void onCreate() {
    	super.onCreate();
        Log.e(TAG, "onCreate GeofenceTriggeredListener");
        // Reuses BeamSDK.current when one exists; otherwise it makes a new SDK instance for this
        // service.
        beamSDK = BeamSDK.current != null ? BeamSDK.current : new BeamSDK();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	try {
	        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
	        // An error event carries no usable transition, so it is logged and skipped.
	        if (geofencingEvent.hasError()) {
	            String errorMessage = GeofenceErrorMessages.getErrorString(this,
	                    geofencingEvent.getErrorCode());
	            Log.e(TAG, errorMessage);
	            return;
	        }
	        
	        int geofenceTransition = geofencingEvent.getGeofenceTransition();
	        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
	        
	        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
	
	            ArrayList<BeamLocation> locationsTriggered =  getGeofenceTransitionDetails(getApplicationContext(), geofenceTransition, triggeringGeofences);
	            
	            BeamSDK.triggeredLocationIndex = 0;
	            beamSDK.checkGeofenceType(locationsTriggered);
	            
	        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
	        	ArrayList<BeamLocation> beams =  getGeofenceTransitionDetails(getApplicationContext(), geofenceTransition, triggeringGeofences);
	        	
	        	beamSDK.sendDwellTime(beams, getApplicationContext());
	        	
	        } else {
	            // Log the error.
	            Log.e(TAG, "Geofence transition error");
	        }
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Looks up each triggering geofence through findLocationById using its request ID, then passes
     * the whole list through BeamSDK.removeDuplicateLocation.
     */
    private ArrayList<BeamLocation> getGeofenceTransitionDetails(Context context, int geofenceTransition,
            List<Geofence> triggeringGeofences) {
    	
        ArrayList<BeamLocation> locationsTriggered = new ArrayList<BeamLocation>();

        for (Geofence geofence : triggeringGeofences) {
        	locationsTriggered.add(BeamSDK.findLocationById(geofence.getRequestId()));
        }
        
        return BeamSDK.removeDuplicateLocation(locationsTriggered);
    }
}
