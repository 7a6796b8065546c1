/*
 * Callbacks through which the SDK reports beam locations entering or leaving range, several in
 * range at once, loaded content, failures and promo results.
 */
package ph.zennerel.beamsdk;

import java.util.ArrayList;

import ph.zennerel.model.BeamLocation;

public interface BeamListener {
    public abstract void inRange(BeamLocation beamLocation);
    
    public abstract void outOfRange(BeamLocation beamLocation);
    
    public abstract void inRanges(ArrayList<BeamLocation> beamLocations);
    
    public abstract void failure(String error);
    
    public abstract void InRangeContentLoaded(BeamLocation beamLocation, String content);
    
    public abstract void availPromoSuccess(String error);
}
