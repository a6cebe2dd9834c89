package com.zentatec.ngx.util;

import com.zentatec.ngx.model.SKPosition;
import com.zentatec.ngx.model.SKRouteAdvice;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class used for processing data
 */
public class SKDataProcessingUtils {

    private final static String TAG = "DataProcessingUtils";

    /**
     * Method used to process the route advices in a list of {@link com.zentatec.ngx.model.SKRouteAdvice} objects.
     * The advices are obtained from a byte[] using a {@link java.io.DataInputStream}.
     *
     * @param advicesArray advices data
     * @return list of {@link com.zentatec.ngx.model.SKRouteAdvice} objects having information about route advices like: unit symbol,
     *         unit name, position on route (as latitude/longitude), advice type etc.
     */
    public static List<SKRouteAdvice> processRouteDirections(byte[] advicesArray) {
        // used to read elements in the array
        DataInputStream buff = new DataInputStream(new ByteArrayInputStream(advicesArray));
        // The layout is little-endian: a count, then for each advice two ints, two doubles, and
        // two length-prefixed strings.
        List<SKRouteAdvice> routeAdvices = new ArrayList<SKRouteAdvice>();
        try {
            int adviceCount = SKStreamReader.readInt(buff);
            int strLen;
            // read advices visual representation
            for (int i = 0; i < adviceCount; i++) {
                // Reading position on route
                int advicePositionOnRoute = SKStreamReader.readInt(buff);
                // Reading uNrOfSuccessors
                int uNrOfSuccessors = SKStreamReader.readInt(buff);
                // Reading fCoordLong
                double fLongitude = SKStreamReader.readDouble(buff);
                // Reading fCoordLat
                double fLatitude = SKStreamReader.readDouble(buff);

                // Reading uStreeNamesStringLen
                strLen = SKStreamReader.readInt(buff);
                String advicesVisual = null;
                // A zero or negative length means the string is absent and no bytes are read.
                if (strLen > 0) {
                    advicesVisual = SKStreamReader.readString(buff, strLen);
                }
                // Reading uAlreadyRemainingName
                strLen = SKStreamReader.readInt(buff);

                // Advices with no text are skipped, but their bytes have already been read, so the
                // stream stays aligned.
                if (strLen > 0) {
                    String advicesText = SKStreamReader.readString(buff, strLen);
                    // create the position
                    SKPosition advisorPosition = new SKPosition(fLatitude, fLongitude);
                    // create route advice
                    SKRouteAdvice routeAdvice = new SKRouteAdvice(advisorPosition, advicesText);
                    routeAdvice.setVisualAdviceFile(advicesVisual);
                    routeAdvices.add(routeAdvice);
                }
            }
        } catch (IOException exception) {
            SKLogging.writeLog(TAG, " AN ERROR HAS OCCURED WHILE READING THE ROUTE ADVICE POINTS  ", 2);
            // Any truncated or malformed input drops all advices parsed so far and returns null.
            routeAdvices = null;
        }
        return routeAdvices;
    }

    /**
     * Method used to process the points on a route that has been calculated (the route
     * polyline is available for display). The points are obtained from a byte[] using a
     * {@link java.io.DataInputStream}.
     *
     * @param pointsArray points data
     * @return list containing positions (latitude / longitude) for each point on the route polyline
     */
    public static List<SKPosition> processRoutePoints(byte[] pointsArray) {
        // used to read elements in the array
        DataInputStream buff = new DataInputStream(new ByteArrayInputStream(pointsArray));
        double longitude;
        double latitude;
        List<SKPosition> routePoints = null;
        try {

            // route points number
            int routePointsNumber = SKStreamReader.readInt(buff);
            SKLogging.writeLog(TAG, "ROUTE POINTS COORDINATES NUMBER  " + routePointsNumber, 0);
            routePoints = new ArrayList<SKPosition>();
            // The count is the number of doubles, so each loop step reads one pair and advances by
            // 2; an odd count reads one extra double.
            for (int i = 0; i < routePointsNumber; i = i + 2) {
                // read longitude
                longitude = SKStreamReader.readDouble(buff);
                // read latitude
                latitude = SKStreamReader.readDouble(buff);

                // The stream order is longitude and then latitude, and the constructor is given
                // latitude first.
                routePoints.add(new SKPosition(latitude, longitude));
            }

        } catch (IOException exception) {
            SKLogging.writeLog(TAG, " AN ERROR HAS OCCURED WHILE READING THE ROUTE POINTS ", 2);
            exception.printStackTrace();
            routePoints = null;
        }
        return routePoints;
    }
}
