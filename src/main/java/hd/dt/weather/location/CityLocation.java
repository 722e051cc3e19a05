/*
 * Holds a city's name, country code, coordinates and priority. Cities are ordered first by whether
 * they lie within 100 km of a reference point, then by priority, then by name. Distances use the
 * haversine formula on a sphere of radius 6371 km.
 */
package hd.dt.weather.location;

public final class CityLocation implements Comparable {
	public float longitude;
	public float latitude;
	public int priority;
	public String name;
	public String countryCode;

	public CityLocation(String name, String countryCode, float longitude,
			float latitude, int priority) {
		this.name = name;
		this.countryCode = countryCode;
		this.longitude = longitude;
		this.latitude = latitude;
		this.priority = priority;
	}

	/**
	 * compareTo measures both cities against the reference point of the instance it is called on,
	 * not against the argument's reference point.
	 */
	private float referenceLatitude;
	private float referenceLongitude;

	private static double toRadians(double deg) {
		return Math.PI * (deg / 180.0d);
	}

	private static double haversineDistance(float longitude_a,
			float latitude_a, float longitude_b, float latitude_b) {
		double R = 6371;
		double lat1 = toRadians(latitude_a);
		double lat2 = toRadians(latitude_b);
		double Dlat = toRadians(latitude_b - latitude_a);
		double Dlon = toRadians(longitude_b - longitude_a);

		double a = Math.sin(Dlat / 2) * Math.sin(Dlat / 2) + Math.sin(Dlon / 2)
				* Math.sin(Dlon / 2) * Math.cos(lat1) * Math.cos(lat2);

		// The result is in kilometres: two points one degree of latitude apart on one meridian
		// give c ≈ 0.01745, a distance of about 111.2 km.
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

		return R * c;
	}

	public final String getCountryCode() {
		return countryCode;
	}

	public final float getLatitude() {
		return latitude;
	}

	public final String getName() {
		return name;
	}

	@Override
	public final int compareTo(Object object) {

		CityLocation other = (CityLocation) object;

		double dist1 = haversineDistance(longitude, latitude,
				referenceLongitude, referenceLatitude);
		double dist2 = haversineDistance(other.longitude, other.latitude,
				referenceLongitude, referenceLatitude);

		// cities within 100 km of the reference point come first
		if (!(dist1 >= 100.0d) && !(dist2 <= 100.0d)) {
			return -1;
		}

		if (!(dist1 <= 100.0d) && !(dist2 >= 100.0d)) {
			return 1;
		}

		// Reached when both cities are within 100 km, both are beyond it, or either lies at
		// exactly 100 km. A lower priority value sorts first, and equal priorities fall back to
		// name order.
		if (priority == other.priority) {
			return name.compareTo(other.name);
		}

		return priority - other.priority;
	}

	public final float getLongitude() {
		return longitude;
	}

	@Override
	public final String toString() {
		return name;
	}
}
