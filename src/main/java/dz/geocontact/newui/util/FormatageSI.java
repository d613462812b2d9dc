/*
 * Turns raw numbers into display strings with fixed separators: prices get comma grouping and two
 * decimals, and distances given in metres are shown either as kilometres or as whole metres.
 */
package dz.geocontact.newui.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class FormatageSI {

    /**
     * The separators are set explicitly, so the output does not depend on the device locale;
     * 1234567.891 becomes "1,234,567.89".
     */
    public static String getFormatPrix(double number){
        DecimalFormatSymbols symboles=new DecimalFormatSymbols();
        symboles.setGroupingSeparator(',');
        symboles.setDecimalSeparator('.');


        DecimalFormat df=new DecimalFormat("#,##0.00",symboles);
        return df.format(number);
    }

    public static String getFormatDistanceEnKiloMetre(double number){

        DecimalFormatSymbols symboles=new DecimalFormatSymbols();
        symboles.setDecimalSeparator('.');
        DecimalFormat df=new DecimalFormat("0.00 Km", symboles);
        // The input is in metres, so 1534 becomes "1.53 Km".
        return df.format(number/1000);
    }


    public static String getFormatDistanceEnMetre(double number){

        DecimalFormatSymbols symboles=new DecimalFormatSymbols();
        symboles.setDecimalSeparator('.');

        // Rounds to whole metres, so 12.6 gives "13 m".
        DecimalFormat df=new DecimalFormat("0 m", symboles);
        return df.format(number);
    }


}
