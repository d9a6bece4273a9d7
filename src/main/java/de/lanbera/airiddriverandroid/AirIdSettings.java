package de.lanbera.airiddriverandroid;

import android.util.Log;

import de.lanbera.airiddriverandroid.protocol.IndicationCode;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The Settings class maintains the settings of a connected AirIdCardTerminal
 *
 * @see AirIdCardTerminal
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class AirIdSettings {

    private static final String TAG = AirIdSettings.class.getSimpleName();

    private final Map<SettingType, SettingValue> settings;
    private final AirIdCardTerminal terminal;

    private Listener listener = null;

    /**
     * constructor for Settings collection
     *
     * @param terminal the terminal
     */
    protected AirIdSettings(AirIdCardTerminal terminal) {
        this.terminal = terminal;
        this.settings = new HashMap<>();
    }

    /**
     * sets the listener
     *
     * @param listener the listener
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * sets the signal strength
     *
     * @param setting PC to Reader Antenna Strength to Set
     * @return new value equals requested value
     */
    public boolean setSignalStrength(SignalStrength setting) {
        return set(setting);
    }

    /**
     * sets the buzzer setting
     *
     * @param setting Reader to Driver Beep (system) to Set
     * @return new value equals requested value
     */
    public boolean setBuzzerSetting(BuzzerSetting setting) {
        return set(setting);
    }

    /**
     * sets the backlight setting
     *
     * @param setting state of backlight
     * @return new value equals requested value
     */
    public boolean setBacklightSetting(BacklightSetting setting) {
        return set(setting);
    }

    /**
     * sets the advertising mode
     *
     * @param setting advertising mode to set
     * @return new value equals requested value
     */
    public boolean setAdvertisingMode(AdvertisingMode setting) {
        return set(setting);
    }

    /**
     * sets the display setting
     *
     * @param setting desired setting of display
     * @return new value equals requested value
     */
    public boolean setDisplaySetting(DisplaySetting setting) {
        return set(setting);
    }

    /**
     * notify the SettingsCollection about a changed setting, does NOT change anything on the peer
     *
     * @param type  the type of the setting
     * @param value new value
     */
    boolean accept(byte type, byte value) {
        return set(SettingType.fromTypeAndValue(type, value), false);
    }

    /**
     * does NOT query the state!
     *
     * @return current Coverage
     * @see AirIdSettings#accept(byte, byte)
     */
    public Coverage getCoverage() {
        return get(Coverage.class);
    }

    /**
     * does NOT query the state!
     *
     * @return current Encryption
     * @see AirIdSettings#accept(byte, byte)
     */
    public Encryption getEncryption() {
        return get(Encryption.class);
    }

    /**
     * does NOT query the state!
     *
     * @return current BuzzerSetting
     * @see AirIdSettings#accept(byte, byte)
     */
    public BuzzerSetting getBuzzerSetting() {
        return get(BuzzerSetting.class);
    }

    /**
     * does NOT query the state!
     *
     * @return current ContrastLevel
     * @see AirIdSettings#accept(byte, byte)
     */
    public ContrastLevel getContrastLevel() {
        return get(ContrastLevel.class);
    }

    /**
     * does NOT query the state!
     *
     * @return current BacklightSetting
     * @see AirIdSettings#accept(byte, byte)
     */
    public BacklightSetting getBacklightSetting() {
        return get(BacklightSetting.class);
    }

    /**
     * does NOT query the state!
     *
     * @return current DisplaySetting
     * @see AirIdSettings#accept(byte, byte)
     */
    public DisplaySetting getDisplaySetting() {
        return get(DisplaySetting.class);
    }

    /**
     * does NOT query the state!
     *
     * @return current SignalStrength
     * @see AirIdSettings#accept(byte, byte)
     */
    public SignalStrength getSignalStrength() {
        return get(SignalStrength.class);
    }

    /**
     * does NOT query the state!
     *
     * @return current AdvertisingMode
     * @see AirIdSettings#accept(byte, byte)
     */
    public AdvertisingMode getAdvertisingMode() {
        return get(AdvertisingMode.class);
    }

    private boolean set(final SettingValue setting) {
        return set(setting, true);
    }

    /**
     * Stores the setting and notifies the listener; if sendSetting is true, the setting is sent to the device first
     *
     * @param setting     the setting to set
     * @param sendSetting if true set it on device
     * @return true if setting is set
     */
    private boolean set(final SettingValue setting, final boolean sendSetting) {
        // Unknown values are never stored or sent. Their toByte would unbox a null value, which
        // fails.
        if (setting == null || setting.toString().equals("Unknown")) {
            return false;
        } else if (this.settings.get(setting.getType()) == setting) {
            return true;
        } else if (!sendSetting || sendSetting(setting)) {
            this.settings.put(setting.getType(), setting);

            if (listener != null) {
                // The listener is told only about real changes, after the new value is stored.
                // Getters called from the callback therefore already see it.
                switch (setting.getType()) {
                    case AdvertisingMode:
                        listener.onAdvertisingModeChanged((AdvertisingMode) setting);
                        break;
                    case BacklightSetting:
                        listener.onBacklightSettingChanged((BacklightSetting) setting);
                        break;
                    case BuzzerSetting:
                        listener.onBuzzerSettingChanged((BuzzerSetting) setting);
                        break;
                    case ContrastLevel:
                        listener.onContrastLevelChanged((ContrastLevel) setting);
                        break;
                    case CoverageRssiMinValue:
                        listener.onCoverageChanged((Coverage) setting);
                        break;
                    case DisplaySetting:
                        listener.onDisplaySettingChanged((DisplaySetting) setting);
                        break;
                    case Encryption:
                        listener.onEncryptionChanged((Encryption) setting);
                        break;
                    case SignalStrength:
                        listener.onSignalStrengthChanged((SignalStrength) setting);
                        break;
                    case UndefinedSetting:
                        break;
                    default:
                        Log.e(TAG, "unhandled type: " + setting.getType());
                }
            }

            return true;
        } else {
            return false;
        }
    }

    private <T extends Enum & SettingValue> T get(final Class<T> clazz) {
        final SettingType type = SettingType.fromClass(clazz);
        // A setting never received is stored and returned as that enum's Unknown constant. Getters
        // therefore never return null for a known value class.
        if (!settings.containsKey(type) || settings.get(type) == null) {
            settings.put(type, (SettingValue) Enum.valueOf(clazz, "Unknown"));
        }
        //noinspection unchecked
        return (T) settings.get(type);
    }

    private boolean sendSetting(final SettingValue setting) {
        if (setting == null || setting.toString().equals("Unknown")) {
            Log.e(TAG, "unable to set setting");
            return false;
        }

        // The command carries the type code and the value byte, both widened to short. For
        // example, SignalStrength High is sent as type 1, value 2.
        return terminal.getConnection().sendIndicationCodeWithParams(IndicationCode.SetSetting, setting.getType().getTypeCode(), setting.toByte());
    }

    private interface SettingValue {

        SettingType getType();

        byte toByte();
    }

    /**
     * PC to Reader Antenna Strength
     */
    public enum SignalStrength implements SettingValue {
        /**
         * Unknown has no wire value; parse never returns it for a real byte, only as the fallback.
         */
        Unknown(null), Low(0), Medium(1), High(2), @Deprecated Highest(3);

        private final Byte value;

        SignalStrength(Integer value) {
            this.value = value != null ? value.byteValue() : null;
        }

        @Override
        public byte toByte() {
            return this.value;
        }

        public static SignalStrength parse(final byte b) {
            for (SignalStrength s : values()) {
                if ((s.value != null) && (s.value == b)) {
                    return s;
                }
            }
            return Unknown;
        }

        @Override
        public SettingType getType() {
            return SettingType.SignalStrength;
        }
    }

    /**
     * Advertising Mode
     */
    public enum AdvertisingMode implements SettingValue {
        Unknown(null), Limited(0x01), General(0x02);

        private final Byte value;

        AdvertisingMode(Integer value) {
            this.value = (value != null) ? value.byteValue() : null;
        }

        @Override
        public byte toByte() {
            return this.value;
        }

        public static AdvertisingMode parse(final byte b) {
            for (AdvertisingMode s : values()) {
                if ((s.value != null) && (s.value == b)) {
                    return s;
                }
            }
            return Unknown;
        }

        @Override
        public SettingType getType() {
            return SettingType.AdvertisingMode;
        }
    }

    /**
     * Driver Display
     */
    public enum DisplaySetting implements SettingValue {
        Unknown(null), EnableOnAction(0), AlwaysEnabled(1);

        private final Byte value;

        DisplaySetting(Integer value) {
            this.value = (value != null) ? value.byteValue() : null;
        }

        @Override
        public byte toByte() {
            return this.value;
        }

        public static DisplaySetting parse(final byte b) {
            for (DisplaySetting s : values()) {
                if ((s.value != null) && (s.value == b)) {
                    return s;
                }
            }
            return Unknown;
        }

        @Override
        public SettingType getType() {
            return SettingType.DisplaySetting;
        }
    }

    /**
     * Backlight Setting
     */
    public enum BacklightSetting implements SettingValue {
        Unknown(null), Disabled(0), EnabledOnAction(1);

        private final Byte value;

        BacklightSetting(Integer value) {
            this.value = (value != null) ? value.byteValue() : null;
        }

        @Override
        public byte toByte() {
            return this.value;
        }

        public static BacklightSetting parse(final byte b) {
            for (BacklightSetting s : values()) {
                if ((s.value != null) && (s.value == b)) {
                    return s;
                }
            }
            return Unknown;
        }

        @Override
        public SettingType getType() {
            return SettingType.BacklightSetting;
        }
    }

    /**
     * Contrast Level
     */
    public enum ContrastLevel implements SettingValue {
        Unknown(null), Lowest(0), Low(1), Medium(2), High(3);

        private final Byte value;

        ContrastLevel(Integer value) {
            this.value = (value != null) ? value.byteValue() : null;
        }

        @Override
        public byte toByte() {
            return this.value;
        }

        public static ContrastLevel parse(final byte b) {
            for (ContrastLevel s : values()) {
                if ((s.value != null) && (s.value == b)) {
                    return s;
                }
            }
            return Unknown;
        }

        @Override
        public SettingType getType() {
            return SettingType.ContrastLevel;
        }
    }

    /**
     * Reader to Driver Beep (system)
     */
    public enum BuzzerSetting implements SettingValue {
        Unknown(null), Disabled(0), Enabled(1);

        private final Byte value;

        BuzzerSetting(Integer value) {
            this.value = (value != null) ? value.byteValue() : null;
        }

        @Override
        public byte toByte() {
            return this.value;
        }

        public static BuzzerSetting parse(final byte b) {
            for (BuzzerSetting s : values()) {
                if ((s.value != null) && (s.value == b)) {
                    return s;
                }
            }
            return Unknown;
        }

        @Override
        public SettingType getType() {
            return SettingType.BuzzerSetting;
        }
    }

    /**
     * Encryption Level
     */
    public enum Encryption implements SettingValue {
        Unknown(null), AES128(0), AES256(1);

        private final Byte value;

        Encryption(Integer value) {
            this.value = (value != null) ? value.byteValue() : null;
        }

        public static Encryption parse(final byte b) {
            for (Encryption e : values()) {
                if ((e.value != null) && (e.value == b)) {
                    return e;
                }
            }
            return Unknown;
        }

        @Override
        public byte toByte() {
            return this.value;
        }

        @Override
        public SettingType getType() {
            return SettingType.Encryption;
        }
    }

    /**
     * Coverage RSSI Min Value
     */
    public enum Coverage implements SettingValue {
        /**
         * Coverage parses a byte as an RSSI range. For example, -70 falls in Mid (-75..-66).
         * toByte sends the range minimum, so Mid is sent as -75. The values 126 and 127 are
         * special codes for Unknown and Disabled.
         */
        Far(-127, -76), Mid(-75, -66), Near(-65, 125), Unknown(126, 126), Disabled(127, 127);

        private final byte min, max;

        Coverage(int min, int max) {
            this.min = (byte) min;
            this.max = (byte) max;
        }

        public static Coverage parse(final byte b) {
            for (Coverage s : values()) {
                // Ranges are checked in declaration order and do not overlap, so each byte matches
                // at most one constant.
                if ((s.min <= b) && (b <= s.max)) {
                    return s;
                }
            }
            return Unknown;
        }

        @Override
        public byte toByte() {
            return this.min;
        }

        @Override
        public SettingType getType() {
            return SettingType.CoverageRssiMinValue;
        }
    }

    /**
     * All known Settings
     *
     * @see AirIdSettings.SettingValue
     */
    private enum SettingType {
        UndefinedSetting(0x00, UndefinedValue.class),
        SignalStrength(0x01, SignalStrength.class),
        AdvertisingMode(0x02, AdvertisingMode.class),
        DisplaySetting(0x03, DisplaySetting.class),
        BacklightSetting(0x04, BacklightSetting.class),
        ContrastLevel(0x05, ContrastLevel.class),
        BuzzerSetting(0x06, BuzzerSetting.class),
        Encryption(0x07, Encryption.class),
        CoverageRssiMinValue(0x08, Coverage.class);

        private final Class<? extends Enum> valueClass;
        private final byte typeCode;

        <T extends Enum & SettingValue> SettingType(int tc, Class<T> vc) {
            this.valueClass = vc;
            this.typeCode = (byte) tc;
        }

        public byte getTypeCode() {
            return typeCode;
        }

        private static SettingValue fromTypeAndValue(final byte type, final byte value) {
            // Type 0 and out-of-range codes give UndefinedValue.Unknown. set then rejects it
            // because its name is "Unknown". Negative bytes are also caught by the <= 0 check.
            if ((type <= 0) || (type >= values().length)) {
                Log.e(TAG, "Undefined type " + type);
                return UndefinedValue.Unknown;
            } else {
                return values()[type].parseValue(value);
            }
        }

        private static <T extends Enum & SettingValue> SettingType fromClass(final Class<T> clazz) {
            for (SettingType type : values()) {
                if (Objects.equals(type.valueClass, clazz)) {
                    return type;
                }
            }
            return UndefinedSetting;
        }

        private SettingValue parseValue(final byte value) {
            switch (this) {
                case SignalStrength:
                    return AirIdSettings.SignalStrength.parse(value);
                case AdvertisingMode:
                    return AirIdSettings.AdvertisingMode.parse(value);
                case DisplaySetting:
                    return AirIdSettings.DisplaySetting.parse(value);
                case BacklightSetting:
                    return AirIdSettings.BacklightSetting.parse(value);
                case ContrastLevel:
                    return AirIdSettings.ContrastLevel.parse(value);
                case BuzzerSetting:
                    return AirIdSettings.BuzzerSetting.parse(value);
                case Encryption:
                    return AirIdSettings.Encryption.parse(value);
                case CoverageRssiMinValue:
                    return AirIdSettings.Coverage.parse(value);
                case UndefinedSetting:
                    return UndefinedValue.Unknown;
                default:
                    Log.e(TAG, "Unhandled setting in parseValue " + this);
                    return null;
            }
        }
    }

    private enum UndefinedValue implements SettingValue {
        Unknown;

        @Override
        public byte toByte() {
            throw new UnsupportedOperationException();
        }

        @Override
        public SettingType getType() {
            return SettingType.UndefinedSetting;
        }
    }

    /**
     * Interface for a Listener to setting changes
     */
    public interface Listener {

        /**
         * gets called if PC to Reader Antenna Strength is changed
         *
         * @param s new value
         */
        void onSignalStrengthChanged(SignalStrength s);

        /**
         * gets called if Reader to Driver Beep (system), "Buzzer", is changed
         *
         * @param s new value
         */
        void onBuzzerSettingChanged(BuzzerSetting s);

        /**
         * gets called if backlight setting is changed
         *
         * @param s new value
         */
        void onBacklightSettingChanged(BacklightSetting s);

        /**
         * gets called if advertising mode is changed
         *
         * @param a new value
         */
        void onAdvertisingModeChanged(AdvertisingMode a);

        /**
         * gets called if display setting is changed
         *
         * @param d new value
         */
        void onDisplaySettingChanged(DisplaySetting d);

        /**
         * gets called if contrast level of driver-display is changed
         *
         * @param c new value
         */
        void onContrastLevelChanged(ContrastLevel c);

        /**
         * gets called if Coverage min rssi is changed
         *
         * @param c new value
         */
        void onCoverageChanged(Coverage c);

        /**
         * gets called if encryption is changed
         *
         * @param e new value
         */
        void onEncryptionChanged(Encryption e);
    }
}
