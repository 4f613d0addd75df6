/*
 * Converts WGS84 latitude/longitude in degrees to easting/northing on a transverse Mercator grid
 * tied to the GR87 datum, and back. wgs84ToGrid moves the point onto GR87 with convertDatum and
 * then projects it with latLonToGrid. gridToWgs84 runs gridToLatLon and then convertDatum the
 * other way. convertDatum goes from geodetic to Cartesian, adds the difference of the two datums'
 * shifts, and iterates back to geodetic. Every method that needs parameters builds its own
 * Ellipsoid through initEllipsoid, so calls share no state, and angles are radians internally.
 */
package sollerix.toponavigator.maps.projection;

// Converts between WGS84 geographic coordinates and the GR87 transverse Mercator grid.
public class CoordinateConverter {
	private enum Datum { GR87, WGS84 };
	
	/**
	 * Every field stays zero until initEllipsoid fills it, and the two eccentricity values are
	 * derived there from flattening.
	 */
	class Ellipsoid {
		double semiMajorAxis;
		double flattening;
		
		double eccentricitySquared;
		double secondEccentricitySquared;
		
		double falseEasting;
		double centralMeridian;
		double scaleFactor;

		/**
		 * Translation of the datum in the Cartesian frame, in the unit of semiMajorAxis; WGS84's
		 * is zero, so conversion adds the source shift and subtracts the target's.
		 */
		double shiftX, shiftY, shiftZ;
	}
	
	public class Vec3 {
		public double coordX, coordY, coordZ;
	}
	
	/**
	 * Units depend on the producer: radians from convertDatum and gridToLatLon, degrees from
	 * gridToWgs84.
	 */
	public class GeoPoint {
		public double latitude;
		public double longitude;
	}

	static double arcSine(double x) {
		return Math.asin(x);
	}

	/**
	 * Bounds are inclusive degrees with longitude first; for example (23.7, 37.9) is inside, while
	 * latitude 42.0 is not.
	 */
	public static boolean isInServiceArea(double lon, double lat) {
		if ( lon < 18.27 || lon > 29.97 || lat < 33.23 || lat > 41.77 ) {
			return false;
		}
		return true;
	}

	/**
	 * Meridian arc from the equator to phi in radians: a series in sin(2φ) through sin(8φ) scaled
	 * by a(1−e²), so phi = 0 gives 0.
	 */
	double meridianArc(double phi, Ellipsoid ell) {
		double eSq = ell.eccentricitySquared;
		double ex2 = eSq*eSq;
		double ex3 = ex2*eSq;
		double ex4 = ex3*eSq;
		double ds = 1.0-eSq;
		double dcc = ds*ell.semiMajorAxis;
		double coef1 = 1.0+0.75*eSq+0.703125*ex2+0.68359375*ex3+0.6729125976562500*ex4;
		double coef2 = 0.375*eSq+0.46875*ex2+0.5126953125000000*ex3+0.5383300781250000*ex4;
		double coef3 = 0.05859375*ex2+0.1025390625000000*ex3+0.2500000000000000*ex4;
		double coef4 = 0.0113932291666667*ex3+0.02563476562500000*ex4;
		double coef5 = 0.00240855150477123*ex4;
		double mandc = coef1*phi -coef2*Math.sin(2.0*phi)+coef3*Math.sin(4.0*phi)
		   -coef4*Math.sin(6.0*phi)+coef5*Math.sin(8.0*phi);
		return mandc*dcc;
	    }
	    
	/**
	 * Takes and returns radians, treating the point as lying on the source ellipsoid; WGS84 to
	 * GR87 moves it by X +199.72, Y −74.03, Z −246.02.
	 */
	public GeoPoint convertDatum(double phi, double lam,Datum cvt_from,Datum cvt_to) {
		Vec3 xyz = new Vec3();
		GeoPoint p = new GeoPoint();
		Ellipsoid h1 = new Ellipsoid();
		Ellipsoid h2 = new Ellipsoid();
	
		initEllipsoid(h1,cvt_from);
		initEllipsoid(h2,cvt_to);
		toCartesian(phi,lam,xyz,h1);
		xyz.coordX = xyz.coordX+h1.shiftX-h2.shiftX;
		xyz.coordY = xyz.coordY+h1.shiftY-h2.shiftY;
		xyz.coordZ = xyz.coordZ+h1.shiftZ-h2.shiftZ;
		xyzToLatLonIterative(xyz.coordX,xyz.coordY,xyz.coordZ,p,h2);
		return p;
	}
	
	/**
	 * Spherical first guess with radius p: latitude asin(z/p) clamped to ±π/2 once |z| reaches p,
	 * longitude atan(y/x) with |x| ≤ 0.001 treated as the Y axis. The caller overwrites the
	 * latitude at once, so only the longitude survives.
	 */
	void xyzToLatLon(double x, double y, double z, GeoPoint geo, double p) {
		if ( Math.abs(z) < p) {
			geo.latitude = arcSine(z/p);
		} else {
			if ( z > 0 ) {
				geo.latitude = 0.5 * Math.PI;
			} else {
				geo.latitude = -0.5 * Math.PI;
			}
		}
		if ( Math.abs(x) > 0.1e-2 ) {
			geo.longitude = Math.atan(y/x);
		} else {
			if ( y > 0 ) {
				geo.longitude = 0.5 * Math.PI;
			} else {
				geo.longitude = -0.5 * Math.PI;
			}
		}
		if ( x < 0 ) {
			geo.longitude = Math.PI - geo.longitude;
		}
	}

	/**
	 * Latitude starts at atan((1+e'²)·z/r), where r is the distance from the polar axis. Each pass
	 * recomputes N and sets tanφ = (z + N·e²·sinφ)/r, stopping when N moves at most 0.5e-4 or
	 * after 100 passes.
	 */
	void xyzToLatLonIterative(double x, double y, double z, GeoPoint geo, Ellipsoid ellipsoid) {
		double prevN;

		long count = 0;
		double p = ellipsoid.semiMajorAxis;

		xyzToLatLon(x,y,z,geo,p);
		geo.latitude = Math.atan(
            ( 1 + ellipsoid.secondEccentricitySquared ) *
		    z / Math.sqrt( x*x + y*y ) );

		do {
            count++;
            prevN = p;
            p = primeVerticalRadius( Math.sin( geo.latitude ), ellipsoid );
            geo.latitude = Math.atan(
            ( p * ellipsoid.eccentricitySquared *
              Math.sin( geo.latitude ) + z ) /
		      Math.sqrt( x*x + y*y ) );

		} while ( Math.abs(p-prevN) > 0.5e-4 && count < 100);
	}

	void toCartesian(double phi, double lam, Vec3 xyz, Ellipsoid ellipsoid) {
		xyz.coordX = primeVerticalRadius( Math.sin( phi ), ellipsoid ) *
		             Math.cos( phi ) * Math.cos( lam );
		xyz.coordY = primeVerticalRadius( Math.sin( phi ), ellipsoid ) *
		             Math.cos( phi ) * Math.sin( lam );
		xyz.coordZ = primeVerticalRadius( Math.sin( phi ), ellipsoid ) *
		             ( 1-ellipsoid.eccentricitySquared ) * Math.sin( phi );
	}
	
	/**
	 * Any datum other than GR87 gets the WGS84 values. eccentricitySquared must come before
	 * secondEccentricitySquared, which divides by one minus it; flattening near 0.0033528 gives e²
	 * ≈ 0.0066944.
	 */
	void initEllipsoid(Ellipsoid ell, Datum datum) {
		if ( datum == Datum.GR87 ) {
			ell.semiMajorAxis = 0.6378137e7;
			ell.flattening = 0.003352810681182319;
			ell.shiftX = -199.72;
			ell.shiftY = 74.03;
			ell.shiftZ = 246.02;
		} else {
			ell.semiMajorAxis = 0.6378137e7;
			ell.flattening = 0.0033528106647474805;
			ell.shiftX = 0.0;
			ell.shiftY = 0.0;
			ell.shiftZ = 0.0;
		}
		ell.eccentricitySquared =
			1-( 1-ell.flattening )*( 1-ell.flattening );
		ell.falseEasting = 500000.0;
		ell.centralMeridian = 0.418879020478639;
		ell.scaleFactor = 0.9996;
		ell.secondEccentricitySquared =
			ell.eccentricitySquared / ( 1 - ell.eccentricitySquared );
	}

	double primeVerticalRadius(double sinLat, Ellipsoid ell) {
		return ell.semiMajorAxis / Math.sqrt(1 - ell.eccentricitySquared * sinLat*sinLat);
	}
	
	public Vec3 latLonToGrid(double latitude, double longitude) {
		Vec3 xy;
		
		if ( !isInServiceArea(longitude,latitude) ) {
			xy = null;
		} else {
			xy = new Vec3();
			Ellipsoid ell = new Ellipsoid();
			double phi = Math.PI/180.0*latitude;
			double lam = Math.PI/180.0*longitude;
			initEllipsoid(ell,Datum.GR87);
			xy.coordX = 0.0;
			xy.coordY = 0.0;
	
			lam = lam-ell.centralMeridian;
			double t = Math.tan(phi);
			double eta = ell.eccentricitySquared*Math.cos(phi)*Math.cos(phi)/
		    (1.0-ell.eccentricitySquared);
			// Despite the name this is Δλ·cosφ, the variable whose powers drive both series.
			double coslam = lam*Math.cos(phi);
			double p = primeVerticalRadius( Math.sin( phi ), ell );
			double mrc = meridianArc( phi, ell );

			// At Δλ = 0 the series vanishes and easting equals falseEasting, 500000.
			xy.coordX = (((5.0-18.0*t*t+t*t*t*t+14.0*eta-58.0*t*t*eta)*
			       coslam*coslam/120.0+(1.0-t*t+eta)/6.0)*coslam*coslam+1.0)*
			       coslam*ell.scaleFactor*p+ell.falseEasting;
	
			double b3 = (eta*(4.0*eta)+(5.0-t*t+9.0*eta))*(p*t/24.0)*
			  coslam*coslam*coslam*coslam;
			double b5 = coslam*((61.0-t*(58.0*t))*(p*t/720.0)*
			  coslam*coslam*coslam*coslam*coslam);
			xy.coordY = mrc+p*t/2.0*coslam*coslam+b3+b5;
			xy.coordY = ell.scaleFactor*xy.coordY;
			if ( xy.coordX < 0.0 || xy.coordX > 1.1e6 || xy.coordY < 3.8e6
				|| xy.coordY > 4.7e6 ) {
				xy = null;
			}
		}
	
		return xy;
	}

	/**
	 * Inverts meridianArc: starting from s/(k·a), each pass adds (s/k − M(φ))/N(φ) until the step
	 * is at most 1e-17 or 100 passes have run.
	 */
	double inverseMeridianArc(double s, Ellipsoid ell) {
		double ri, sine, prevRi;

		s = s/ell.scaleFactor;
		ri = s/ell.semiMajorAxis;

		long i = 0;
		do {
			i++;
			prevRi = ri;
			sine = Math.sin(ri);
			ri = (s-meridianArc(ri, ell))/
		    (primeVerticalRadius(sine, ell))+ri;

			} while ( Math.abs(ri-prevRi) > 0.1e-16 && i < 100);

		return ri;
	}

	/**
	 * Returns radians with no range check. y goes straight into inverseMeridianArc for the
	 * footpoint latitude, and the corrections are polynomials in D², where D = (x −
	 * falseEasting)/(N·k). For x = 500000, D is 0, so the result is the footpoint latitude on the
	 * central meridian.
	 */
	public GeoPoint gridToLatLon(double x, double y) {
		double bigD;
		Ellipsoid ell = new Ellipsoid();
		GeoPoint geo = new GeoPoint();
		initEllipsoid(ell,Datum.GR87);

		geo.latitude = 0.0;
		geo.longitude = 0.0;

		x = x-ell.falseEasting;
		double phi = inverseMeridianArc(y,ell);
		double p = primeVerticalRadius( Math.sin( phi ), ell );
		double t = Math.tan(phi);
		double eta = ell.secondEccentricitySquared*Math.cos(phi)*Math.cos(phi);
		bigD = x/(p*ell.scaleFactor);
		double bigDSquared = bigD*bigD;

		geo.latitude = -(  61.0
			         + 90.0*t*t
			         + 45.0*t*t*t*t)*
			         bigDSquared/720.0;
		geo.latitude = geo.latitude
			      + ( 5.0
			      + 3.0*t*t
			      + 6.0*eta
			      - 3.0*eta*eta
			      - 6.0*t*t*eta
			      - 9.0*t*t*eta*eta)/24.0;
		geo.latitude = geo.latitude*bigDSquared - ( 1.0 + eta )/2.0;
		geo.latitude = geo.latitude*bigDSquared*t;
		geo.latitude = phi + geo.latitude;


		geo.longitude = ( 5.0 + 6.0*eta + 28.0*t*t
		 	 + 8.0*t*t*eta + 24.0*t*t*t*t)*
			  bigDSquared/120.0;
		geo.longitude = geo.longitude-(t*(2.0*t)+1.0+eta)/6.0;
		geo.longitude = bigDSquared*geo.longitude+1.0;
		geo.longitude = bigD*geo.longitude;
		geo.longitude = geo.longitude/Math.cos(phi);
		geo.longitude = ell.centralMeridian+geo.longitude;
		return geo;
	}

	/**
	 * This box (latitude 34–43, longitude 18–30) is wider than isInServiceArea's, so latitude 42
	 * passes here but still comes back null from latLonToGrid.
	 */
	public Vec3 wgs84ToGrid(double latitude, double longitude) {
		Vec3 grid = null;
		GeoPoint g1;
		
		if (latitude < 34.0 || latitude > 43.0 || longitude < 18.0 || longitude > 30.0 )
			return null;
		
		double phi = Math.PI/180.0 * latitude;
		double lam = Math.PI/180.0 * longitude;
		
		g1 = convertDatum(phi, lam, Datum.WGS84, Datum.GR87);
		grid = latLonToGrid(g1.latitude/(Math.PI/180.0), g1.longitude/(Math.PI/180.0));
		
		return grid;
	}

	/**
	 * Returns degrees, or null outside this box, whose northing floor of 3.4e6 is below the 3.8e6
	 * that latLonToGrid accepts.
	 */
	public GeoPoint gridToWgs84(double x, double y) {
		GeoPoint w = null;
		GeoPoint g1, g2;
		
		if (x < 0 || x > 1.1e6 || y < 3.4e6 || y > 4.7e6)
			return null;
		
		g1 = gridToLatLon(x, y);
		g2 = convertDatum(g1.latitude, g1.longitude, Datum.GR87, Datum.WGS84);
		w = g2;
		w.latitude = w.latitude/(Math.PI/180.0);
		w.longitude = w.longitude/(Math.PI/180.0);
		
		return w;
	}
}
