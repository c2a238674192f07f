/*
 * Holds a stop's name, address, coordinates, code and two offsets, set once in the constructor and
 * read through getters.
 */
package unnamed;

public final class Stop {
    private String name;
    private String address;
    private double latitude;
    private double longitude;
    private String code;
    private double offsetX;
    private double offsetY;

    /**
     * houseNumber is accepted but not kept.
     */
    public Stop(String houseNumber, String name, double latitude, double longitude, String address, String code, double offsetX, double offsetY) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.code = code;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public final String getName() {
        return this.name;
    }

    public final String getAddress() {
        return this.address;
    }
    
    public final double getLatitude() {
    	return this.latitude;
    }
    
    public final double getLongitude() {
    	return this.longitude;
    }
    
    public final String getCode() {
    	return this.code;
    }
    
    public final double getOffsetX() {
    	return this.offsetX;
    }
    
    public final double getOffsetY() {
    	return this.offsetY;
    }
}
