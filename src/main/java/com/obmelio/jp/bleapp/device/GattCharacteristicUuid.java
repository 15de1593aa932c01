package com.obmelio.jp.bleapp.device;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * @brief This class defines all GATT characteristic UUIDs.
 * @detail Use findByUuid function for finding GATT characteristic from an UUID.
 */
public enum GattCharacteristicUuid {
    /**
     * Device Name(UUID:0x2A00)
     */
    GENERIC_DEVICENAME("00001800-0000-1000-8000-00805f9b34fb",
            "00002a00-0000-1000-8000-00805f9b34fb"),
    /**
     * Appearance (UUID:0x2A01)
     */
    GENERIC_APPEARANCE("00001800-0000-1000-8000-00805f9b34fb",
            "00002a01-0000-1000-8000-00805f9b34fb"),

    /**
     * Service Changed (UUID:0x2A05)
     */
    GENERIC_SERVICE_CHG("00001801-0000-1000-8000-00805f9b34fb",
            "00002a05-0000-1000-8000-00805f9b34fb"),

    /**
     * Manufacturer Name String (UUID:0x2A29)
     */
    DEVICEINFO_MANUFACTURER("0000180a-0000-1000-8000-00805f9b34fb",
            "00002a29-0000-1000-8000-00805f9b34fb"),
    /**
     * Model Number String (UUID:0x2A24)
     */
    DEVICEINFO_MODEL_NUMBER("0000180a-0000-1000-8000-00805f9b34fb",
            "00002a24-0000-1000-8000-00805f9b34fb"),
    /**
     * Firmware Revision String (UUID:0x2A26)
     */
    DEVICEINFO_FW_REV("0000180a-0000-1000-8000-00805f9b34fb",
            "00002a26-0000-1000-8000-00805f9b34fb"),
    /**
     * Software Revision String (UUID:0x2A28)
     */
    DEVICEINFO_SW_REV("0000180a-0000-1000-8000-00805f9b34fb",
            "00002a28-0000-1000-8000-00805f9b34fb"),

    /**
     * Playback Status
     */
    PLAYBACK_STATUS("0b971e00-479f-4a2e-9d41-1e158437b3e7",
            "0b971e01-479f-4a2e-9d41-1e158437b3e7"),
    /**
     * Repeat Status
     */
    PLAYBACK_REPEAT("0b971e00-479f-4a2e-9d41-1e158437b3e7",
            "0b971e02-479f-4a2e-9d41-1e158437b3e7"),

    /**
     * Shuffle Status
     */
    PLAYBACK_SHUFLE("0b971e00-479f-4a2e-9d41-1e158437b3e7",
            "0b971e03-479f-4a2e-9d41-1e158437b3e7"),
    /**
     * Play Resource
     */
    PLAYBACK_SOURCE("0b971e00-479f-4a2e-9d41-1e158437b3e7",
            "0b971e04-479f-4a2e-9d41-1e158437b3e7"),
    /**
     * Playback Operation Availability
     */
    PLAYBACK_OPERATION_AVAILABILITY("0b971e00-479f-4a2e-9d41-1e158437b3e7",
            "0b971e05-479f-4a2e-9d41-1e158437b3e7"),
    /**
     * Playback Control
     */
    PLAYBACK_OPERATION("0b971e00-479f-4a2e-9d41-1e158437b3e7",
            "0b971e06-479f-4a2e-9d41-1e158437b3e7"),

    /**
     * Track Title
     */
    PLAYBACK_TRACK_TITLE("0b971e00-479f-4a2e-9d41-1e158437b3e7",
            "0b971e07-479f-4a2e-9d41-1e158437b3e7"),
    /**
     * Elapsed Time
     */
    PLAYBACK_ELASPED_TIME("0b971e00-479f-4a2e-9d41-1e158437b3e7",
            "0b971e08-479f-4a2e-9d41-1e158437b3e7"),
    /**
     * Seek
     */
    PLAYBACK_SEEK("0b971e00-479f-4a2e-9d41-1e158437b3e7",
            "0b971e09-479f-4a2e-9d41-1e158437b3e7"),

    /**
     * Thumbs Status
     */
    PLAYBACK_THUMBS_STATUS("0b971e00-479f-4a2e-9d41-1e158437b3e7",
            "0b971e0a-479f-4a2e-9d41-1e158437b3e7"),

    /**
     * Playback Total Time
     */
    TRACKNINFO_TOTALTIME("0b971e10-479f-4a2e-9d41-1e158437b3e7",
            "0b971e11-479f-4a2e-9d41-1e158437b3e7"),

    /**
     * Album Title
     */
    TRACKNINFO_ALBUM_TILTLE("0b971e10-479f-4a2e-9d41-1e158437b3e7",
            "0b971e12-479f-4a2e-9d41-1e158437b3e7"),
    /**
     * Artist Name
     */
    TRACKNINFO_ARTISTNAME("0b971e10-479f-4a2e-9d41-1e158437b3e7",
            "0b971e13-479f-4a2e-9d41-1e158437b3e7"),

    /**
     * Current Track
     */
    TRACKNINFO_CURRENT_TRACKNUM("0b971e10-479f-4a2e-9d41-1e158437b3e7",
            "0b971e14-479f-4a2e-9d41-1e158437b3e7"),
    /**
     * Total Track For Resource
     */
    TRACKNINFO_TOTALTRACK("0b971e10-479f-4a2e-9d41-1e158437b3e7",
            "0b971e15-479f-4a2e-9d41-1e158437b3e7"),

    /**
     * Input Audio Format
     */
    TRACKNINFO_INPUT_AUDIO_FORMAT("0b971e10-479f-4a2e-9d41-1e158437b3e7",
            "0b971e16-479f-4a2e-9d41-1e158437b3e7"),

    /**
     * Output Audio Format
     */
    TRACKNINFO_OUTPUT_AUDIO_FORMAT("0b971e10-479f-4a2e-9d41-1e158437b3e7",
            "0b971e17-479f-4a2e-9d41-1e158437b3e7"),

    /**
     * Input Sampling Frequency
     */
    TRACKNINFO_INPUT_SAMPLING_FREQ("0b971e10-479f-4a2e-9d41-1e158437b3e7",
            "0b971e18-479f-4a2e-9d41-1e158437b3e7"),

    /**
     * Output Sampling Frequency
     */
    TRACKNINFO_OUTPUT_SAMPLING_FREQ("0b971e10-479f-4a2e-9d41-1e158437b3e7",
            "0b971e19-479f-4a2e-9d41-1e158437b3e7"),

    /**
     * Input Bit Depth
     */
    TRACKNINFO_INPUT_BIT_DEPTH("0b971e10-479f-4a2e-9d41-1e158437b3e7",
            "0b971e1a-479f-4a2e-9d41-1e158437b3e7"),
    /**
     * Output Bit Depth
     */
    TRACKNINFO_OUTPUT_BIT_DEPTH("0b971e10-479f-4a2e-9d41-1e158437b3e7",
            "0b971e1b-479f-4a2e-9d41-1e158437b3e7"),
    /**
     * Volume Range
     */
    VOLUME_RANGE("0b971e20-479f-4a2e-9d41-1e158437b3e7",
            "0b971e21-479f-4a2e-9d41-1e158437b3e7"),
    /**
     * Current Volume
     */
    VOLUME_CURRENT_STATUS("0b971e20-479f-4a2e-9d41-1e158437b3e7",
            "0b971e22-479f-4a2e-9d41-1e158437b3e7"),
    /**
     * Set Volume
     */
    VOLUME_CONTROL("0b971e20-479f-4a2e-9d41-1e158437b3e7",
            "0b971e23-479f-4a2e-9d41-1e158437b3e7"),
    /**
     * Mute Status
     */
    VOLUME_MUTE_STATUS("0b971e20-479f-4a2e-9d41-1e158437b3e7",
            "0b971e24-479f-4a2e-9d41-1e158437b3e7"),

    /**
     * Mute Control
     */
    VOLUME_SET_MUTE("0b971e20-479f-4a2e-9d41-1e158437b3e7",
            "0b971e25-479f-4a2e-9d41-1e158437b3e7"),

    /**
     * Start Wi-Fi Setup
     */
    WIFI_STARTSETUP("0b971e30-479f-4a2e-9d41-1e158437b3e7",
            "0b971e31-479f-4a2e-9d41-1e158437b3e7"),
    /**
     * SSID of the Router
     */
    WIFI_SSID("0b971e30-479f-4a2e-9d41-1e158437b3e7",
            "0b971e32-479f-4a2e-9d41-1e158437b3e7"),
    /**
     * Password of the Router
     */
    WIFI_PASSWORD("0b971e30-479f-4a2e-9d41-1e158437b3e7",
            "0b971e33-479f-4a2e-9d41-1e158437b3e7"),

    /**
     * Wi-Fi Setup Result
     */
    WIFI_RESULT("0b971e30-479f-4a2e-9d41-1e158437b3e7",
            "0b971e34-479f-4a2e-9d41-1e158437b3e7"),
    /**
     * Input Charactor
     */
    KEYBOARD_INPUT("0b971e40-479f-4a2e-9d41-1e158437b3e7",
            "0b971e41-479f-4a2e-9d41-1e158437b3e7"),

    /**
     * Input Text
     */
    KEYBOARD_INPUT_TEXT("0b971e40-479f-4a2e-9d41-1e158437b3e7",
            "0b971e42-479f-4a2e-9d41-1e158437b3e7"),

    /**
     * Battery Level(UUID:0x2A19)
     */
    BATTERY_LEVEL("0000180f-0000-1000-8000-00805f9b34fb",
            "00002a19-0000-1000-8000-00805f9b34fb"),

    /**
     * Battery Status
     */
    BATTERY_STATUS("0b971e70-479f-4a2e-9d41-1e158437b3e7",
            "0b971e71-479f-4a2e-9d41-1e158437b3e7"),

    /**
     * Alert
     */
    ALERT("0b971e50-479f-4a2e-9d41-1e158437b3e7",
            "0b971e51-479f-4a2e-9d41-1e158437b3e7"),

    /**
     * User Response
     */
    USER_RESPONSE("0b971e50-479f-4a2e-9d41-1e158437b3e7",
            "0b971e52-479f-4a2e-9d41-1e158437b3e7"),

    /**
     * Brand Name + Product Name
     */
    BRAND_NAME("0b971e60-479f-4a2e-9d41-1e158437b3e7",
            "0b971e61-479f-4a2e-9d41-1e158437b3e7"),

    /**
     * Software Revision
     */
    SW_REVISION("0b971e60-479f-4a2e-9d41-1e158437b3e7",
            "0b971e62-479f-4a2e-9d41-1e158437b3e7"),
    /**
     * Activation Request
     */
    ACTIVATION_REQUEST("0b971e80-479f-4a2e-9d41-1e158437b3e7",
            "0b971e81-479f-4a2e-9d41-1e158437b3e7"),

    /**
     * Activation Result
     */
    ACTIVATION_RESULT("0b971e80-479f-4a2e-9d41-1e158437b3e7",
            "0b971e82-479f-4a2e-9d41-1e158437b3e7"),

    /**
     * Unknown Value
     */
    nul("", "");

    /**
     * GATT service UUID
     */
    private final String serviceUuid;
    /**
     * GATT characteristic UUID
     */
    private final String characteristicUuid;

    /**
     * Constructor
     *
     * @param serviceId        UUID of GATT service
     * @param characteristicId UUID of GATT characteristic
     */
    GattCharacteristicUuid(String serviceId, String characteristicId) {
        // The strings are stored exactly as given, with no case change or validation; the lookup
        // map depends on them already being lower case.
        this.serviceUuid = serviceId;
        this.characteristicUuid = characteristicId;
    }

    /**
     * Map between UUIDs to GattCharacteristicUuid
     */
    private static final Map<String, GattCharacteristicUuid> uuidLookup = new HashMap<>();

    static {
        // Store mapping of UUID's to GattCharacteristicUuid enumerations.
        for (GattCharacteristicUuid cuuid : GattCharacteristicUuid.values()) {
            // Keyed by characteristic UUID alone, so every characteristic UUID must be unique
            // across all constants; a duplicate would silently replace the earlier entry, and
            // findByUuid would then return whichever constant is declared later. The service UUID
            // plays no part in lookup, so two characteristics under different services must still
            // differ here. The nul constant is also stored, under the empty string, since values()
            // includes it.
            uuidLookup.put(cuuid.characteristicUuid, cuuid);

        }
    }

    /**
     * Find GattCharacteristicUuid enum for the given UUID.
     *
     * @param uuid UUID to find the GattCharacteristicUuid for
     * @return GattCharacteristicUuid enum instance, or nul if not found.
     */
    public static GattCharacteristicUuid findByUuid(String uuid) {
        // The argument is lower-cased because every key above is written in lower case, so
        // "0B971E01-479F-..." and "0b971e01-479f-..." find the same constant. New constants must
        // therefore use lower-case hex or they can never be found. A null argument throws
        // NullPointerException before the map is consulted, and no trimming or reformatting is
        // done, so only the full 36-character dashed form matches, not a short form such as
        // "2a00".
        GattCharacteristicUuid result = uuidLookup.get(uuid.toLowerCase());
        // An unknown UUID yields nul rather than null, so callers can switch on the result or
        // compare it with nul without a null check.
        return (result == null ? nul : result);
    }
}
