/*
 * Wraps a map view and the platform Geocoder so that a screen can show, pick and search locations.
 * The map arrives asynchronously through setupMap/initMap, and every method that draws markers or
 * moves the camera assumes setMap has already run. One current marker is kept at a time: a long
 * click, showLocation or setSavedLocation removes it and adds a new one. savedMarker remembers the
 * position loaded from storage, so isMarkerValid can tell a fresh pick from an unchanged one.
 * Forward search and reverse lookup both pass each Address through formatAddress, which reuses one
 * shared buffer.
 */
package app.util;

import android.location.Address;
import android.location.Geocoder;
import android.os.Vibrator;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selnevik.egoTimerPlus.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.callback.Callback;

public class MapController {

    /**
     * Target zoom that moveToPosition always animates to, whatever zoom it was given.
     */
    public static int zoomLevel = 14;
    private static int animationDuration = 1000;
    private static int maxResults = 5;
    LatLngHolder selectedPosition;
    FragmentActivity activity;
    String locationName;
    Geocoder geocoder;
    /**
     * Reused by every formatAddress call and cleared at its start, so the returned String is the
     * only stable copy.
     */
    StringBuffer addressBuilder = new StringBuffer();
    Marker marker;
    Marker savedMarker;
    private GoogleMap map;

    public MapController(FragmentActivity actv) {
        this.activity = actv;
        geocoder = new Geocoder(actv);
    }

    private boolean isSameMarkerPosition(Marker m1, Marker m2) {
        if (m1.getPosition().equals(m2.getPosition())) {
            return true;
        }
        return false;
    }

    /**
     * Removes only the marker held in the marker field, and returns the new one without storing
     * it; callers must assign the result back to marker, or the next call leaves the new one on
     * the map.
     */
    private Marker replaceMarker(LatLngHolder latLng, String title) {
        if (marker != null) marker.remove();
        return map.addMarker(new MarkerOptions().position(latLng.latLng).title(title));

    }

    /**
     * Joins the first address line with the sub-locality, locality, country and postal code,
     * skipping nulls and sub-locality or locality values equal to the part before them. For
     * example, line "Elm Street 5", sub-locality "Elm Street 5", locality "Riverton", country
     * "Norway" and postal code "0150" give "Elm Street 5, Riverton, Norway, 0150". With no first
     * address line the result is "", even if the other parts are set.
     */
    private String formatAddress(Address address) {
        addressBuilder.setLength(0);
        String locality = address.getLocality();
        String subLocality = address.getSubLocality();
        String countryName = address.getCountryName();
        String postalCode = address.getPostalCode();
        String addr = address.getAddressLine(0);

        if (addr != null) {
            addressBuilder.append(addr);
            if (subLocality != null && !subLocality.equals(addr)) {
                addressBuilder.append(", ");
                addressBuilder.append(subLocality);
            }
            if (locality != null && !locality.equals(subLocality)) {
                addressBuilder.append(", ");
                addressBuilder.append(locality);
            }
            if (countryName != null) {
                addressBuilder.append(", ");
                addressBuilder.append(countryName);
            }
            if (postalCode != null) {
                addressBuilder.append(", ");
                addressBuilder.append(postalCode);
            }
        }
        return addressBuilder.toString();
    }

    /**
     * Treats exactly 0,0 as the unset position; marker must be non-null here.
     */
    private boolean isMarkerAtOrigin() {
        LatLng latLng = marker.getPosition();
        if (latLng.latitude == 0 && latLng.longitude == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns null both when the device is offline and when the geocoder throws IOException, but
     * an empty list when nothing matches. At most maxResults (5) entries are returned, in geocoder
     * order, and an entry can be "" when that address has no first line.
     */
    public ArrayList<String> searchAddresses(String query) {
        if (!DeviceUtils.isOnline(activity)) return null;
        ArrayList<String> addressStrings = new ArrayList<String>();
        List<Address> addresses = new ArrayList<Address>();
        try {
            addresses = geocoder.getFromLocationName(query, maxResults);
            for (Address address : addresses) {
                String addressString = formatAddress(address);
                addressStrings.add(addressString);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return addressStrings;
    }

    /**
     * Jumps to the position at the given zoom, then animates over animationDuration ms to
     * zoomLevel; with zoom 10 the view snaps to 10 and then zooms in to 14.
     */
    public void moveToPosition(LatLngHolder latLng, int zoom) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng.latLng, zoom));
        map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel), animationDuration, null);
    }

    public void showLocation(LatLngHolder latLng, String title, int zoom) {
        marker = replaceMarker(latLng, title);
        moveToPosition(latLng, zoom);
    }

    /**
     * Asks for a single result; returns null when the lookup throws any exception or finds
     * nothing.
     */
    public Address reverseGeocode(LatLngHolder l) {
        Address a = null;
        try {
            List<Address> addresses = geocoder.getFromLocation(l.latLng.latitude, l.latLng.longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                a = addresses.get(0);
                return a;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return a;
    }

    public Geocoder getGeocoder() {
        return geocoder;
    }

    /**
     * An empty string here is what selectLocation takes as "no address found".
     */
    public String getAddressString(LatLngHolder latlng) {
        Address a = reverseGeocode(latlng);
        if (a != null)
            return formatAddress(a);
        else
            return "";
    }

    public GoogleMap getMap() {
        return map;
    }

    /**
     * Throws if no marker has been placed yet, since marker is dereferenced directly.
     */
    public LatLngHolder getPosition() {
        LatLngHolder latlng = new LatLngHolder(marker.getPosition());
        return latlng;
    }

    public String getLocationName() {
        return locationName;
    }

    public Marker getMarker() {
        return marker;
    }

    /**
     * True only for a placed marker that is not at 0,0 and does not sit where savedMarker sits.
     * The null check comes first, so isMarkerAtOrigin never sees a null marker.
     */
    public boolean isMarkerValid() {
        if (marker != null && (savedMarker == null || !isSameMarkerPosition(marker, savedMarker)) && !isMarkerAtOrigin()) {
            return true;
        }
        return false;
    }

    public boolean canSearch() {
        return true;
    }

    /**
     * Runs a reverse lookup before the marker is drawn. When no address comes back, the name falls
     * back to the MyLocation resource and the marker title to the SelectedLocation resource, so
     * these two can differ.
     */
    public void selectLocation(LatLngHolder latLng, Vibrator vibe) {
        this.selectedPosition = latLng;
        String address = getAddressString(latLng);
        locationName = address;
        if (address == null || address.length() == 0) {
            locationName = activity.getString(R.string.MyLocation);
            address = activity.getString(R.string.SelectedLocation);
        }
        marker = replaceMarker(latLng, address);

        if (!DeviceUtils.isVibrationDisabled(activity))
            vibe.vibrate(50);
    }

    public void setupMap(FragmentActivity activity, final Callback callback) {
        FragmentManager myFragmentManager = activity.getSupportFragmentManager();
        SupportMapFragment myMapFragment = (SupportMapFragment) myFragmentManager.findFragmentById(R.id.map);
        initMap(myMapFragment, callback);
    }

    /**
     * Both fields point to the same Marker afterwards, so isMarkerValid stays false until the user
     * picks another spot.
     */
    public void setSavedLocation(LatLngHolder latlng, String title) {
        savedMarker = marker = replaceMarker(latlng, title);
        moveToPosition(new MapController.LatLngHolder(latlng.latLng), MapController.zoomLevel);
    }

    public void setMap(GoogleMap map) {
        this.map = map;
    }

    /**
     * Does nothing if the map has not arrived yet, so this must be called from or after the
     * initMap callback.
     */
    public void setLongClickListener(final Vibrator vibe, final TextView selectedLocation) {
        if (map == null) return;
        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

            @Override
            public void onMapLongClick(LatLng latLng) {
                MapController.LatLngHolder latlngH = new MapController.LatLngHolder(latLng);
                selectLocation(latlngH, vibe);
                selectedLocation.setText(getLocationName());
            }
        });
    }

    public void setLocationName(String address) {
        locationName = address;
    }

    public void setNormalMapType() {
        if (map != null)
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    /**
     * Returns true once the async request is registered, or at once if a map is already set,
     * before any map exists. Returns false only if getMapAsync throws, for example a
     * NullPointerException when no fragment was found. The callback fires only when a non-null map
     * is delivered.
     */
    public boolean initMap(SupportMapFragment myMapFragment, final Callback callback) {
        if (map == null) {
            try {
                myMapFragment.getMapAsync(new OnMapReadyCallback() {

                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        if (googleMap != null) {
                            setMap(googleMap);
                            setNormalMapType();
                            callback.onResult(null);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    public void setLocationFromAddress(Address addr) {
        locationName = formatAddress(addr);
    }

    /**
     * Mutable wrapper whose public latLng field is read directly throughout this class.
     */
    public static class LatLngHolder {

        public LatLng latLng;

        public LatLngHolder(double lat, double lng) {
            latLng = new LatLng(lat, lng);
        }

        public LatLngHolder(LatLng latLng) {
            this.latLng = latLng;
        }
    }

}
