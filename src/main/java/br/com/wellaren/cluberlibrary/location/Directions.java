/*
 * Holds a route result filled by Gson from the "Directions" text of a server reply. It keeps total
 * distance and duration, a list of Leg, an encoded polyline decoded with PolyUtil, the raw JSON
 * and a maps API id. Both Directions and Leg are Parcelable so they can travel in intents under
 * EXTRA_KEY. Each writeToParcel must write fields in exactly the order its Parcel constructor
 * reads them, or values land in the wrong fields.
 */
package br.com.wellaren.cluberlibrary.location;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import br.com.wellaren.cluberlibrary.util.AppUtil;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.maps.android.PolyUtil;

import java.util.List;

import org.json.JSONObject;

public class Directions implements Parcelable {

    /**
     * One part of the route, with its distance, duration, start and end addresses and coordinates,
     * filled by Gson through matching field names.
     */
    public static class Leg implements Parcelable {

        private int distanceValue;
        private int durationValue;
        private String endAddress;
        private double endLatitude;
        private double endLongitude;
        private String startAddress;
        private double startLatitude;
        private double startLongitude;

        public double getDistanceKM() {

            // distanceValue is in metres, e.g. 2500 gives 2.5.
            return this.distanceValue / 1000.0;
        }

        public double getDurationMinute() {

            // durationValue is in seconds, e.g. 90 gives 1.5.
            return this.durationValue / 60.0;
        }

        public LatLng getEndLatLng() {

            // The point (0, 0) stands for "no end coordinate" and gives null, so a caller must
            // handle null.
            if (this.endLatitude == 0 && this.endLongitude == 0) {
                return null;
            } else {
                return new LatLng(this.endLatitude, this.endLongitude);
            }
        }

        /**
         * Implements Parcelable
         */
        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<Leg> CREATOR = new Parcelable.Creator<Leg>() {
            public Leg createFromParcel(Parcel source) {
                return new Leg(source);
            }

            public Leg[] newArray(int size) {
                return new Leg[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {

            // The order here must match Leg(Parcel) read for read.
            dest.writeInt(distanceValue);
            dest.writeInt(durationValue);
            dest.writeString(endAddress);
            dest.writeDouble(endLatitude);
            dest.writeDouble(endLongitude);
            dest.writeString(startAddress);
            dest.writeDouble(startLatitude);
            dest.writeDouble(startLongitude);
        }

        /**
         * Used only by CREATOR; it reads fields back in the order writeToParcel wrote them.
         */
        protected Leg(Parcel parcel) {

            distanceValue = parcel.readInt();
            durationValue = parcel.readInt();
            endAddress = parcel.readString();
            endLatitude = parcel.readDouble();
            endLongitude = parcel.readDouble();
            startAddress = parcel.readString();
            startLatitude = parcel.readDouble();
            startLongitude = parcel.readDouble();
        }
    }


    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.location.Directions";

    /**
     * In metres, like Leg, as getDistanceKM shows.
     */
    private int distanceValue;
    /**
     * In seconds, as getDurationMinute shows.
     */
    private int durationValue;
    private List<Leg> legs;
    private String polylineEncoded;
    /**
     * Declared as Object so it can hold the value Gson parsed, or its JSON text after
     * unparcelling. Both paths go through getJsonObject().
     */
    private Object jsonObject;
    private int mapsApiId;

    public int getDistanceValue() {
        return distanceValue;
    }

    public int getDurationValue() {
        return durationValue;
    }

    public List<LatLng> getPolyline() {
        // Decodes the encoded polyline again on every call; nothing is cached.
        return PolyUtil.decode(polylineEncoded);
    }

    public List<Leg> getLegs() {
        return legs;
    }

    public String getPolylineEncoded() {
        return polylineEncoded;
    }

    public int getMapsApiId() {
        return mapsApiId;
    }

    public String getJsonObject() {
        // A parsed value is written back out as JSON text. writeToParcel uses the same text.
        return jsonObject instanceof String ? (String) jsonObject : new Gson().toJson(jsonObject);
    }

    public String getDistanceText(Resources res) {

        return AppUtil.getDistanceText(res,distanceValue);
    }

    public String getDurationText(Resources res) {

        return AppUtil.getDurationText(res,durationValue);
    }

    public double getDistanceKM() {

        return this.distanceValue / 1000.0;
    }

    public double getDurationMinute() {

        return this.durationValue / 60.0;
    }

    public static Directions fromDevBase(Context context, JSONObject jsonObject) throws Exception {

        // The route is nested as a JSON string under "Directions", so it is read as text and
        // parsed a second time by Gson; a missing key throws.
        String jsonDirections = jsonObject.getString("Directions");
        // Gson fills fields by their exact names, so renaming a field here breaks the mapping from
        // the server reply.
        return new Gson().fromJson(jsonDirections, Directions.class);
    }

    /**
     * Implements Parcelable
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Directions> CREATOR = new Parcelable.Creator<Directions>() {

        public Directions createFromParcel(Parcel source) {
            return new Directions(source);
        }

        public Directions[] newArray(int size) {
            return new Directions[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(distanceValue);
        dest.writeInt(durationValue);
        // writeTypedList writes the count and then each Leg, and createTypedArrayList reads them
        // back; a null list comes back as null.
        dest.writeTypedList(legs);
        dest.writeString(polylineEncoded);
        // Always written as text, so the reader below can restore it as a String.
        dest.writeString(getJsonObject());
        dest.writeInt(mapsApiId);
    }

    protected Directions(Parcel parcel) {

        distanceValue = parcel.readInt();
        durationValue = parcel.readInt();
        legs = parcel.createTypedArrayList(Leg.CREATOR);
        polylineEncoded = parcel.readString();
        // From here on jsonObject is a String, so getJsonObject returns it unchanged.
        jsonObject = parcel.readString();
        mapsApiId = parcel.readInt();
    }
}
