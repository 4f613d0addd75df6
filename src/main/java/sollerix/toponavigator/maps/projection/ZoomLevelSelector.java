/*
 * Chooses an automatic map zoom level from the current speed, pausing after each change and using
 * hysteresis between speed bands. thresholds split speed into five bands, and zoomLevels holds one
 * row of five zooms per preset from Preferences.getAutoZoomOption, which must be 0 to 2.
 * selectZoom returns -1 while the pause lasts, markChange starts that pause, and getFraction
 * reports the current band as a share of the highest.
 */
package sollerix.toponavigator.maps.projection;

import sollerix.toponavigator.maps.Preferences;
import sollerix.toponavigator.maps.data.PlaceRecord;

public class ZoomLevelSelector {
    long lastChange = 0;
    private final int[] thresholds = {0, 15, 30, 50, 90, 1000000};
    private final int[][] zoomLevels = {{18, 17, 16, 15, 14},
            {17, 16, 15, 14, 13},
            {16, 15, 14, 13, 12}};
    private int currentIndex = -1;

    private int indexForSpeed(float speed) {
        for (int i = 1; i < thresholds.length; i++) {
            // Both ends are inclusive and the first match wins, so 15 falls in band 0 and 15.5 in
            // band 1; negative speeds and speeds above the last bound return 5, which selectZoom
            // clamps to 4.
            if (speed >= thresholds[i - 1] && speed <= thresholds[i]) {
                return i - 1;
            }
        }
        return thresholds.length - 1;
    }

    public float getFraction() {
        // Band 2 gives 0.5; before the first selection currentIndex is -1, which gives -0.25.
        return (float)currentIndex / (float)(zoomLevels[0].length - 1); //0 if currentindex=0, 1 if currentindex=length-1
    }

    public float selectZoom(float speed) {
        if (PlaceRecord.currentTimeMillis() - lastChange < 30000) { //Wait 30 secs after a change before adjusting
            return -1;
        }

        int preset = Preferences.getAutoZoomOption();
        int targetIndex = indexForSpeed(speed);
        if (targetIndex < 0) {
            targetIndex = 0;
        }
        if (targetIndex >= zoomLevels[preset].length) {
            targetIndex = zoomLevels[preset].length - 1;
        }

        if (currentIndex == -1) {
            currentIndex = targetIndex;
            return zoomLevels[preset][currentIndex];
        }
        if (targetIndex == currentIndex) {
            return zoomLevels[preset][currentIndex];
        }
        if (targetIndex > currentIndex) {
            if (speed > thresholds[currentIndex + 1]) {
                currentIndex = targetIndex;
                return zoomLevels[preset][currentIndex];
            } //Jump upwards, if a threshold has been exceeded
        } else {
            // Dropping needs a speed below 80% of the current band's lower bound: from band 2 (30
            // to 50) that means under 24.
            double fAdjusted = thresholds[currentIndex] * 0.8; //Lower threshold
            if (speed < fAdjusted) {
                currentIndex = targetIndex;
                return zoomLevels[preset][currentIndex];
            } //Jump down if a lower threshold has been undershot
        }

        return zoomLevels[preset][currentIndex];
    }

    public void markChange(boolean manual) {
        lastChange = PlaceRecord.currentTimeMillis();
        if (!manual) {
            // Automatic changes are backdated by 60 seconds, so the 30-second pause has already
            // passed; only manual changes hold off the next selection.
            lastChange -= 60000;
        }
    }



}
