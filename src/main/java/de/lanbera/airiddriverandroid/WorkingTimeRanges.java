package de.lanbera.airiddriverandroid;

import android.support.annotation.NonNull;
import android.util.Log;

import de.lanbera.airiddriverandroid.protocol.Command;
import de.lanbera.airiddriverandroid.protocol.Response;
import de.lanbera.airiddriverandroid.protocol.ResponseStatus;

public class WorkingTimeRanges {
    private static final @NonNull String TAG = WorkingTimeRanges.class.getSimpleName();

    public enum DayOfWeek {
        Monday,
        Tuesday,
        Wednesday,
        Thursday,
        Friday,
        Saturday,
        Sunday
    }

    private @NonNull final AirIdCardTerminal terminal;

    // Data per Day
    // [Day][0 = Start; 1 = Stop] = Time in minutes
    private @NonNull int[][] data = new int[][] {
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1}
    };

    protected WorkingTimeRanges(@NonNull AirIdCardTerminal terminal) {
        this.terminal = terminal;
    }

    /**
     * Expects exactly 7 days times 2 values times 2 bytes, which is 28 bytes. Current data is
     * replaced only when every value is valid.
     */
    protected boolean parse(@NonNull byte[] bytes) {
        if (bytes.length != 28) {
            return false;
        }

        int[][] parsed = new int[data.length][data[0].length];

        for (int day = 0; day < data.length; day++) {
            for (int i = 0; i < data[day].length; i++) {
                // Big-endian unsigned 16-bit value, for example bytes 0x01 0xE0 give 480, which is
                // 08:00.
                parsed[day][i] = (0xff & bytes[day*4 + i*2]) * 256 + (0xff & bytes[day*4 + i*2 + 1]);

                // 0xFFFF marks an unset value and is stored as -1.
                if (parsed[day][i] == 0xffff) {
                    parsed[day][i] = -1;
                }
                // 1440 itself is accepted, so the end of the day is allowed.
                if (parsed[day][i] > 24*60) {
                    Log.e(TAG, "parsed invalid value for " + day + " " + parsed[day][i]);
                    return false;
                }
            }
        }

        this.data = parsed;
        return true;
    }

    /**
     * Inverse of parse. An unset value of -1 is written as 0xFFFF.
     */
    private @NonNull byte[] toData() {
        byte[] bytes = new byte[28];

        for (int day = 0; day < data.length; day++) {
            for (int i = 0; i < data[day].length; i++) {
                if (data[day][i] == -1) {
                    bytes[day*4 + i*2] = (byte) 0xff;
                    bytes[day*4 + i*2 + 1] = (byte) 0xff;
                } else {
                    bytes[day*4 + i*2] = (byte) (data[day][i] / 256);
                    bytes[day*4 + i*2 + 1] = (byte) (data[day][i] % 256);
                }
            }
        }

        return bytes;
    }

    /**
     * Sends the local data to the device. The local data has already changed even when this fails.
     */
    private boolean update() {
        Response response = terminal.sendCommand(Command.SetWorkingTimeRanges, toData());
        boolean result = response != null && response.status == ResponseStatus.Success;

        if (!result) {
            Log.e(TAG, "failed to set workingtimeranges: " + (response == null ? "null" : response.status));
        }

        return result;
    }


    /**
     * get start value of the currently applied working time ranges
     * 0 if not set
     * @return Time of the day in minutes
     */
    public int getStart(@NonNull DayOfWeek day) {
        return data[day.ordinal()][0] != -1 ? data[day.ordinal()][0] : 0;
    }

    /**
     * get end value of the currently applied working time ranges
     * 0 if not set
     * @return Time of the day in minutes
     */
    public int getEnd(@NonNull DayOfWeek day) {
        return data[day.ordinal()][1] != -1 ? data[day.ordinal()][1] : 0;
    }

    /**
     * get an object to alter the working time ranges
     */
    public @NonNull
    Editor edit() {
        return new Editor();
    }

    /**
     * Collects changes and applies them in one call to commit. Values that are not set keep the
     * current ones.
     */
    public class Editor {
        // -1 if not set
        @NonNull final int[][] pending = new int[][] {
                {-1, -1},
                {-1, -1},
                {-1, -1},
                {-1, -1},
                {-1, -1},
                {-1, -1},
                {-1, -1}
        };

        /**
         * Set the start time of the day
         */
        public void setStart(@NonNull DayOfWeek day, int hour, int minutes) {
            setValue(day, false, hour, minutes);
        }

        /**
         * Set the end time of the day
         */
        public void setEnd(@NonNull DayOfWeek day, int hour, int minutes) {
            setValue(day, true, hour, minutes);
        }

        private void setValue(@NonNull DayOfWeek day, boolean isEndDate, int hour, int minutes) {
            // Rejects times outside 00:00 to 23:59, so an editor can never set 24:00.
            if (hour < 0 || hour >= 24 || minutes < 0 || minutes >= 60) {
                throw new IllegalArgumentException();
            }

            pending[day.ordinal()][isEndDate ? 1 : 0] = hour * 60 + minutes;
        }

        /**
         * Commit the changes and update the settings on the airid
         * @return true if update was successful
         */
        public boolean commit() {
            for (DayOfWeek day : DayOfWeek.values()) {
                // lookup old values if not replaced
                for (int i = 0; i < 2; i++) {
                    // Fills values that were not changed from the current data, so the whole week
                    // is always sent.
                    if (pending[day.ordinal()][i] == -1) {
                        pending[day.ordinal()][i] = data[day.ordinal()][i];
                    }
                }

                // consistency check, where the end is set
                if (pending[day.ordinal()][1] != -1 && pending[day.ordinal()][0] > pending[day.ordinal()][1]) {
                    throw new IllegalStateException("Stop is before Start on " + day);
                }
            }

            // This editor's array becomes the live data, so later setValue calls on the same
            // editor change the live data directly.
            WorkingTimeRanges.this.data = pending;
            return update();
        }
    }
}
