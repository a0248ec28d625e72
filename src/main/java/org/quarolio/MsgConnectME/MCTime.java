package org.quarolio.MsgConnectME;

/**
 * Routines to conversion of date\times to\from different formats
 *
 */
public class MCTime {

    private MCTime() {
    }
    
    /**
     * Conversion of date\time representation
     * from double (OLE Automation format) to long type or timestamp of JVM.
     * 
     * @param l Date\Time as double type
     * @return timestamp
     */    
    public static long DateTime2Long(long l) {
        // degree is the unbiased binary exponent; an exponent above 36 or a negative value gives
        // 0.
        int degree = getDegree(l);
        if (degree > 36 || !isPositiveNum(l)) {
            return 0;
        }
        //move the mantissa bits above the binary point into the whole number of days
        long tmp = getF(l);
        long days = 0L;
        // Each step moves one more fraction bit past bit 52 into days; afterwards tmp holds only
        // the bits below the binary point.
        for (int i = 0; i < degree; i++) {
            tmp *= 2L;
            days *= 2L;
            days += (tmp >>> 52);
            tmp &= 0xfffffffffffffL;
        }

        //add the implicit leading bit and calculate integer value of days
        days += (long) (1 << getDegree(l));
        days -= 25570L;

        // Dates that fall before the origin after the offset map to 0.
        if (days < 0) {
            return 0;
        }

        //tmp now holds the fractional part of the day, converted to milliseconds
        tmp *= 1000;
        long ret = (tmp >>> 52);
        tmp &= 0xfffffffffffffL;

        tmp *= 1440;
        ret *= 1440;
        ret += (tmp >>> 52);
        tmp &= 0xfffffffffffffL;

        tmp *= 60;
        ret *= 60;
        ret += (tmp >>> 52);
        ret += days * 1000l * 60l * 60l * 24l;

        return ret;
    }
    /**
     * Conversion of date\time representation
     * from long (timestamp of JVM) to double type (OLE Automation format).
     * 
     * @param ms timestamp
     * @return Date\Time as double type
     */    
    public static long Long2DateTime(long ms) {
        if (ms < 0) {
            // Every negative timestamp maps to this one fixed bit pattern.
            return 4672757842036391936L;

        }

        // Whole days and the remaining milliseconds; 90,000,000 ms gives i = 1 and ms = 3,600,000.
        long i = ms / (24L * 60L * 60L * 1000L);
        ms -= 24l * 60l * 60L * 1000l * i;


        /*
         * We have only big-part of the day. Let us obtain fractional part to the seconds.
         */

        /*
         * c = ms/864 - contains fractional part of the ms represented over 8 digits.
         */

        long c = 100000000L * ms;
        // Fraction of the day in units of 1e-8; 3,600,000 ms gives c = 4,166,666.
        c /= (24l * 60l * 60l * 1000l);


        /*
         * 45035996 is about 2^52 / 10^8: it scales the 8-digit fraction to a 52-bit mantissa.
         */

        long f = 45035996L * c;

        short degree = 0;

        i += 25570L;

        // shift the bits of the whole days into the mantissa until only the leading bit is left
        while (i != 1) {
            f >>= 1;

            if ((i & 1) > 0) {
                f |= 0x8000000000000L;
            }

            i >>= 1;
            degree++;
        }

        // 1023 is the IEEE 754 exponent bias; bit 63 stays 0, so the result is positive.
        degree += 1023;
        long ret = degree;
        ret <<= 52;

        ret |= f;

        return ret;
    }

    /**
     * Obtains fractional part of the number
     * 
     * @param l number
     * @return fractional part of l
     */    
    private static long getF(long l) {
        return (l & ((1L << 52) - 1));
    }

    /**
     * Obtains degree of the number presenation in Binary system
     * 
     * @param l number
     * @return degree of the number presenation in Binary system
     */    
    private static int getDegree(long l) {
        return (int) ((l >>> 52) & ((1L << 11L) - 1)) - 1023;
    }

    /**
     * Determines either number is a positive or not.
     * 
     * @param l number
     * @return true - number is a positive, false - number is negative
     */    
    private static boolean isPositiveNum(long l) {
        return ((((int) (l >>> 63)) & 1) == 0);
    }
}
