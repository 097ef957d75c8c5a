package com.norretia.chrisbrown.popular;

import android.content.Context;

/** The station names of R.array.station_names, which the share text names when nothing plays. */
public final class StationInfo {

    private StationInfo() {
    }

    /** @return the id of the default station: the first of R.array.station_names */
    public static int getDefaultStationId(Context context) {
        // Station ids are indexes into R.array.station_names.
        return 0;
    }

    /** @return the station's name, or the app's name for an id with no station */
    public static String getStationName(Context context, int stationId) {
        String[] names = context.getResources().getStringArray(R.array.station_names);
        // Out-of-range ids, negative ones included, give the app name instead of throwing.
        return stationId >= 0 && stationId < names.length
                ? names[stationId] : context.getString(R.string.app_name);
    }
}
