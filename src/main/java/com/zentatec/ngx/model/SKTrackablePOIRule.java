package com.zentatec.ngx.model;

/**
 * The SKTrackablePOIRule class contains the rules which define if a trackable POI is in route.
 */
public class SKTrackablePOIRule {

    /**
     * The Remaining route distance in meters that qualifies the poi.
     */
    private int routeDistance;

    /**
     * The Remaining aerial distance in meters that qualifies the poi.
     */
    private int aerialDistance;

    /**
     * number of tolerated turns from the route between the current point and that POI.
     */
    private int numberOfTurns;
    /**
     * Set to true if the eliminateIfUTurn is enabled and false otherwise.
     */
    private boolean eliminateIfUTurn;

    /**
     * Set to true if the POIs should be filtered by their range and false otherwise.
     */
    private boolean restrictToRange;

    /**
     * A number representing the maximum number of meters after a turn, until which point a
     * trackable POI will be considered "in route" for a vehicle that travels slower than
     * minSpeedIgnoreDistanceAfterTurn.
     */
    private int maxDistanceAfterTurn;

    /**
     * A number representing the minimum speed, under which the maxDistanceAfterTurn rule is
     * applied. The maxDistanceAfterTurn rule has priority over the other remaining rules.
     */
    private double minSpeedIgnoreDistanceAfterTurn;

    /**
     * A number representing the maximum GPS accuracy, in meters, otherwise the tPOI is
     * not listed.
     */
    private int maxGPSAccuracy;

    /**
     * Creates an SKTrackablePOIRule object with the default values for the rules.
     */
    public SKTrackablePOIRule() {

        // This route-distance default (1500 m) is half the aerial default (3000 m).
        this.routeDistance = 1500;
        this.aerialDistance = 3000;
        this.numberOfTurns = 2;
        this.maxGPSAccuracy = 100;
        this.maxDistanceAfterTurn = 300;
        // 22.222... is 80 km/h expressed in m/s (80 / 3.6), assuming the unit is meters per
        // second. Below that speed the 300 m after-turn rule applies.
        this.minSpeedIgnoreDistanceAfterTurn = 22.22222222222222;
        // A U-turn drops the POI by default, and range filtering is off by default.
        this.eliminateIfUTurn = true;
        this.restrictToRange = false;
    }

    /**
     * Creates an SKTrackablePOIRule object using the given parameters for the rules.
     *
     * @param routeDistance the Remaining route distance in meters that qualifies the poi
     * @param aerialDistance the Remaining aerial distance in meters that qualifies the poi
     * @param numberOfTurns number of tolerated turns from the route between the current point
     *                      and that POI
     * @param restrictToRange set to true if the POIs should be filtered by their range and
     *                        false otherwise
     * @param maxGPSAccuracy a number representing the maximum GPS accuracy, in meters, otherwise
     *                       the tPOI is not listed
     * @param minSpeedIgnoreDistanceAfterTurn A number representing the minimum speed, under which
     *                                        the maxDistanceAfterTurn rule is applied
     * @param maxDistanceAfterTurn A number representing the maximum number of meters after a turn,
     *                             until which point a trackable POI will be considered "in route"
     *                             for a vehicle that travels slower than
     *                             minSpeedIgnoreDistanceAfterTurn.
     * @param eliminateIfUTurn set to true if the eliminateIfUTurn is enabled and false otherwise
     */
    public SKTrackablePOIRule(int routeDistance, int aerialDistance, int numberOfTurns,
            boolean restrictToRange, int maxGPSAccuracy, double minSpeedIgnoreDistanceAfterTurn,
            int maxDistanceAfterTurn, boolean eliminateIfUTurn) {

        // Values are stored without any checks, so negative distances or counts are kept as given.
        this.routeDistance = routeDistance;
        this.aerialDistance = aerialDistance;
        this.numberOfTurns = numberOfTurns;
        this.restrictToRange = restrictToRange;
        this.maxGPSAccuracy = maxGPSAccuracy;
        // Note that this parameter comes before maxDistanceAfterTurn in the argument list, which
        // is the reverse of the order in the field documentation.
        this.minSpeedIgnoreDistanceAfterTurn = minSpeedIgnoreDistanceAfterTurn;
        this.maxDistanceAfterTurn = maxDistanceAfterTurn;
        this.eliminateIfUTurn = eliminateIfUTurn;
    }
}
