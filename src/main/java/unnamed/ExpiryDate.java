package unnamed;

import java.io.DataInput;
import java.io.IOException;
import java.util.Calendar;

/**
 * A licence's last valid day (year, month 1-12, day). 0-0-0 means the licence never expires.
 */
public class ExpiryDate {

    private final int year;
    private final int month;
    private final int day;

    public ExpiryDate(DataInput input) throws IOException {
        year = input.readUnsignedShort();
        month = input.readUnsignedByte();
        day = input.readUnsignedByte();
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    /**
     * @return true once the day after the expiry date has begun
     */
    public boolean isExpired() {
        if (year == 0 && month == 0 && day == 0) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.YEAR) * 10000 + (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
        return today > year * 10000 + month * 100 + day;
    }

    @Override
    public String toString() {
        return String.format("%04d-%02d-%02d", year, month, day);
    }
}
