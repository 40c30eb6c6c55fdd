/*
 * Estimates monthly home payments and keeps the calculator's inputs in the app's shared
 * preferences. Getters supply defaults when nothing is stored, and setters write the values back.
 * getMonthlyPayment combines an amortized loan payment with tax, insurance, dues and, outside
 * premium mode, mortgage insurance. Paired toIndex and fromIndex methods map values onto integer
 * steps, and the matches*Index helpers test whether a value lands on a given step. Premium mode is
 * read once from a feature flag by the lazily created singleton; it switches to twice-yearly
 * compounding and enables a loan surcharge.
 */
package com.aldevex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.aldevex.BaseApplication;
import com.aldevex.apis.client.MraApiService;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.search.HomeAnnotation;

import java.io.IOException;
import java.text.DecimalFormat;

public final class MortgageCalculator {

    /**
     * The quoted '%' is a literal suffix, so 5.0 formats as "5.0%"; an unquoted percent sign would
     * multiply the value by 100 first.
     */
    public static final DecimalFormat dollarFormat = new DecimalFormat("$###,##0");
    public static final DecimalFormat oneDecimalPercentFormat = new DecimalFormat("##0.0'%'");
    public static final DecimalFormat twoDecimalPercentFormat = new DecimalFormat("##0.00'%'");
    public static final DecimalFormat threeDecimalPercentFormat = new DecimalFormat("##0.000'%'");

    private static MortgageCalculator instance;

    /**
     * Fixed in the constructor; it selects compounding, the default term, the premium bonus and
     * surcharge, and whether mortgage insurance is added.
     */
    private boolean premium = false;

    /**
     * With 12 the effective-rate conversion in getMonthlyPayment reduces to the annual rate
     * divided by 1200.
     */
    private int compoundsPerYear;

    private MortgageCalculator() {
        premium = FeatureFlags.isCanadaMarket();
        if (premium) {
            compoundsPerYear = 2;
        } else {
            compoundsPerYear = 12;
        }
    }

    public static int getPremiumBonus() {
        return getInstance().isPremium() ? 5 : 0;
    }

    /**
     * Returns the annotation's property tax as a percentage of its price, e.g. 3000 on 250000
     * gives 1.2; a zero tax gives 1.15 instead.
     */
    public static double getDownPaymentPercent(HomeAnnotation annotation) {
        double propertyTax = annotation.getPropertyTax();
        if (propertyTax == 0)
            return getFallbackValueMultiplier();
        return propertyTax / annotation.getPrice() * 100;
    }

    private static SharedPreferences getPrefs() {
        return BaseApplication.getSharedPreferences();
    }

    public static boolean matchesHoaDuesIndex(int hoaDues, int i) {
        return i == hoaDuesToIndex(hoaDues);
    }

    public static boolean matchesDownPaymentPercentIndex(double downPaymentPercent, int i) {
        return i == downPaymentPercentToIndex(downPaymentPercent);
    }

    public static boolean matchesInsurancePercentIndex(double insurancePercent, int i) {
        return i == insurancePercentToIndex(insurancePercent);
    }

    /**
     * -1 means no amount is stored. Each of the two down-payment setters removes the other key, so
     * at most one form is saved.
     */
    public static double getDownPaymentAmount(Context context) {
        return getPrefs().getFloat("downPaymentAmount", -1);
    }

    /**
     * Falls back to 20 percent, which also happens after setDownPaymentAmount has removed the
     * stored percent.
     */
    public static double getDownPayment(Context context) {
        return getPrefs().getFloat("downPayment", getDefaultDownPaymentPercent());
    }

    public static int getHoaDues(Context context) {
        return getPrefs().getInt("hoaDues", 0);
    }

    public static double getHomeOwnersInsurance(Context context) {
        return getPrefs().getFloat("homeOwnersInsurance", 0f);
    }

    /**
     * Falls back to the cached market rate, which in turn falls back to 5.
     */
    public static double getInterestRate(Context context) {
        return getPrefs().getFloat("interestRate", (float) getCachedInterestRate(context));
    }

    public static int getLoanTerm(Context context) {
        return getPrefs().getInt("loanTerm", getDefaultLoanTerm());
    }

    public static int getPropertyPrice(Context context) {
        return getPrefs().getInt("propertyPrice", getDefaultPropertyPrice());
    }

    public static double getPropertyTax(Context context) {
        return getPrefs().getFloat("propertyTax", 0f);
    }

    public static boolean matchesPriceIndex(int price, int i) {
        return i == priceToIndex(price);
    }

    public static boolean matchesPropertyTaxIndex(double propertyTaxPercent, int i) {
        return i == propertyTaxToIndex(propertyTaxPercent);
    }

    public static void setDownPaymentAmount(Context context, float downPaymentAmount) {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putFloat("downPaymentAmount", downPaymentAmount);
        edit.remove("downPayment");
        edit.apply();
    }

    public static void setDownPayment(Context context, float downPayment) {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putFloat("downPayment", downPayment);
        edit.remove("downPaymentAmount");
        edit.apply();
    }

    public static void setHoaDues(Context context, int hoaDues) {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putInt("hoaDues", hoaDues);
        edit.apply();
    }

    public static void setHomeOwnersInsurance(Context context, double insuranceDues) {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putFloat("homeOwnersInsurance", (float) insuranceDues);
        edit.apply();
    }

    public static void setInterestRate(Context context, double interestRate) {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putFloat("interestRate", (float) interestRate);
        edit.apply();
    }

    public static void setLoanTerm(Context context, int years) {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putInt("loanTerm", years);
        edit.apply();
    }

    public static void setPropertyPrice(Context context, int propertyPrice) {
        SharedPreferences.Editor edit = BaseApplication.getSharedPreferences().edit();
        edit.putInt("propertyPrice", propertyPrice);
        edit.apply();
    }

    public static void setPropertyTax(Context context, double tax) {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putFloat("propertyTax", (float) tax);
        edit.apply();
    }

    /**
     * Charged only when the loan-to-value ratio reaches about 0.8. The annual rate is picked by
     * ratio band and by whether the term exceeds 300 months. On terms over 300 months, ratios
     * between 0.95 and 0.97 match no band and keep the starting 0.0115. Example: 300000 at 10%
     * down over 360 months gives ratio 0.9 and rate 0.0054, so 270000 / 12 * 0.0054 = 121.5 per
     * month.
     */
    public static double getMortgageInsurance(double price, double downPercent, int months) {
        double insurance = 0;
        double loanRatio = getLoanRatio(price, downPercent);
        // also taken when the ratio is NaN
        if (!(loanRatio < 0.800001)) {
            double insuranceRate = 0.0115;
            if (months > 300) {
                if (loanRatio <= 0.85)
                    insuranceRate = 0.0035;
                else if (loanRatio <= 0.9)
                    insuranceRate = 0.0054;
                else if (loanRatio <= 0.95)
                    insuranceRate = 0.0072;
                else if (loanRatio >= 0.97)
                    insuranceRate = 0.0115;
            } else {
                if (loanRatio <= 0.85)
                    insuranceRate = 0.003;
                else if (loanRatio <= 0.9)
                    insuranceRate = 0.0049;
                else if (loanRatio <= 0.95)
                    insuranceRate = 0.0067;
                else
                    insuranceRate = 0.011;
            }
            // The premium surcharge is never included here; the annual rate is applied to a
            // twelfth of the loan.
            insurance = (getAdjustedAmount(price, downPercent, false) / 12) * insuranceRate;
        }
        return insurance;
    }

    /**
     * Uses half-percent steps up to 20 (indexes 0 to 40), then whole percents capped at index 70,
     * which is 50%. Math.round rounds halves up, so 6.25 gives 13, which maps back to 6.5.
     */
    public static int interestRateToIndex(double interestRate) {
        interestRate = interestRate < 0 ? 0 : interestRate;
        return (int) (interestRate <= 20 ? Math.round(interestRate / .5) : Math.min(70, Math.round(interestRate - 20 + 40)));
    }

    /**
     * Steps are 25 up to 1000 (0 to 40), 100 up to 2000 (41 to 50) and 500 beyond, capped at 66,
     * which is 10000. Integer division floors, so 1530 gives 45, which maps back to 1500.
     */
    public static int hoaDuesToIndex(int hoaDues) {
        hoaDues = hoaDues < 0 ? 0 : hoaDues;
        if (hoaDues <= 1000) return hoaDues / 25;
        else if (hoaDues <= 2000) return ((hoaDues - 1000) / 100) + 40;
        else return Math.min(66, (((hoaDues - 2000) / 500) + 50));
    }

    /**
     * Uses 0.05 steps capped at 40, so any value that rounds to 2.0 or more lands on 40; 0.35
     * gives 7.
     */
    public static int downPaymentPercentToIndex(double downPaymentPercent) {
        downPaymentPercent = downPaymentPercent < 0 ? 0 : downPaymentPercent;
        return (int) Math.min(40, Math.round(downPaymentPercent / .05));
    }

    public static int insurancePercentToIndex(double percent) {
        percent = percent < 0 ? 0 : percent;
        return (int) Math.min(80, Math.round(percent / .125));
    }

    /**
     * Steps are 2000 up to 100000, 5000 up to 600000, 10000 up to 1000000, then 50000 capped at
     * 210. Example: 250000 gives (150000 / 5000) + 50 = 80, and priceFromIndex(80) returns 250000.
     */
    public static int priceToIndex(int price) {
        price = price < 0 ? 0 : price;
        if (price <= 100000) return price / 2000;
        else if (price <= 600000) return ((price - 100000) / 5000) + 50;
        else if (price <= 1000000) return ((price - 600000) / 10000) + 150;
        else return Math.min(210, (price - 1000000) / 50000 + 190);
    }

    public static int propertyTaxToIndex(double propertyTaxPercent) {
        propertyTaxPercent = propertyTaxPercent < 0 ? 0 : propertyTaxPercent;
        return (int) Math.min(100, Math.round(propertyTaxPercent / .05));
    }

    public static boolean matchesInterestRateIndex(double interestRate, int i) {
        return i == interestRateToIndex(interestRate);
    }

    /**
     * Throws on the main thread. Once a rate is stored it is never fetched again. The API value is
     * multiplied by 100, so 0.065 is stored as 6.5. Non-positive rates and the caught exceptions
     * store nothing, so getCachedInterestRate keeps returning 5.
     */
    public static void cacheCurrentInterestRate() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            throw new RuntimeException("getCurrentInterestRate must be called from a background thread");
        }
        SharedPreferences prefs = BaseApplication.getSharedPreferences();
        if (prefs.contains("currentInterestRate"))
            return;
        try {
            double rate = MraApiService.getInstance().getCurrentMortgageRate();
            if (rate > 0) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putFloat("currentInterestRate", (float) (rate * 100));
                edit.apply();
            }
        } catch (AldeVexException e) {
        } catch (IOException e) {
        } catch (IllegalStateException e) {
        }
    }

    private static double getCachedInterestRate(Context context) {
        return getPrefs().getFloat("currentInterestRate", 5f);
    }

    private static int getDefaultLoanTerm() {
        return getInstance().isPremium() ? 25 : 30;
    }

    /**
     * Association dues rounded to the nearest whole dollar; getMonthlyPaymentFor uses this as the
     * HOA amount.
     */
    public static int roundedAnnotationValue(HomeAnnotation annotation) {
        return (int) Math.round(annotation.getAssociationDues());
    }

    public static MortgageCalculator getInstance() {
        if (instance == null) {
            instance = new MortgageCalculator();
        }
        return instance;
    }

    /**
     * Loan after the down payment. In premium mode, and only when asked, it is raised by a
     * surcharge percentage chosen by down-payment band. Example: 400000 with 5% down in premium
     * gives 380000 * 1.036 = 393680.
     */
    private static double getAdjustedAmount(double price, double downpaymentPercent, boolean adjustPremium) {
        double bonus;
        if (getInstance().isPremium() && adjustPremium) {
            if (downpaymentPercent < 10)
                bonus = 3.6d;
            else if (downpaymentPercent < 15)
                bonus = 2.4d;
            else if (downpaymentPercent < 20)
                bonus = 1.8d;
            else
                bonus = 0;
        } else
            bonus = 0;
        return price * (1 - downpaymentPercent / 100) * (bonus / 100 + 1);
    }

    public boolean isPremium() {
        return premium;
    }

    /**
     * Inverse of interestRateToIndex: 40 gives 20, and each index above that adds one percent, so
     * 45 gives 25.
     */
    public static double interestRateFromIndex(int i) {
        if (i < 41)
            return i * .5d;
        return i - 40 + 20;
    }

    /**
     * Boundaries mirror hoaDuesToIndex: 40 gives 1000, 41 gives 1100 and 51 gives 2500.
     */
    public static int hoaDuesFromIndex(int i) {
        if (i < 41)
            return i * 25;
        if (i < 51)
            return ((i - 40) * 100) + 1000;
        return ((i - 50) * 500) + 2000;
    }

    public static double downPaymentPercentFromIndex(int i) {
        return i * .05;
    }

    public static double insurancePercentFromIndex(int i) {
        return i * .125;
    }

    public static int priceFromIndex(int i) {
        if (i < 51)
            return i * 2000;
        if (i < 151)
            return ((i - 50) * 5000) + 100000;
        if (i < 191)
            return ((i - 150) * 10000) + 600000;
        return ((i - 190) * 50000) + 1000000; // $50k increments from $1M
    }

    public static double propertyTaxFromIndex(int i) {
        return i * .05;
    }

    public static int toMonths(int base) {
        return base * 12;
    }

    /**
     * 1200 is 100 (percent to fraction) times 12 (year to month).
     */
    public static double getPercentMonthlyFactor() {
        return 1200;
    }

    private static int getDefaultDownPaymentPercent() {
        return 20;
    }

    private static int getDefaultPropertyPrice() {
        return 250000;
    }

    public static double getDefaultDebtRatio() {
        return .35;
    }

    public static double getFallbackValueMultiplier() {
        return 1.15;
    }

    /**
     * Returns the monthly total for an amortized loan plus tax, insurance and HOA dues. Tax and
     * insurance are given as annual percents of price; mortgage insurance is added only when
     * requested and not in premium mode.
     */
    public double getMonthlyPayment(double price, double downPaymentPercent, double interestRate,
                                    int years, double propertyTaxPercent, double insurancePercent,
                                    int hoaDues, boolean factorMortgageInsurance, boolean factorPremiumBonus) {

        double pow;
        double loanAmount = getAdjustedAmount(price, downPaymentPercent, factorPremiumBonus);
        // Converts the annual rate, compounded compoundsPerYear times, into an equivalent monthly
        // rate; with 12 compounds at 6% this is 0.005.
        double effectiveRate = Math.pow(1 + interestRate / 100 / compoundsPerYear, compoundsPerYear / 12d) - 1;
        int months = toMonths(years);
        if (effectiveRate > 0) {
            // Standard amortization formula: 200000 at 0.005 over 360 months gives about 1199.10.
            pow = loanAmount * effectiveRate * Math.pow(1 + effectiveRate, months)
                    / (Math.pow(1 + effectiveRate, months) - 1);
        } else {
            // A zero or negative rate repays the principal in equal parts.
            pow = loanAmount / months;
        }
        // An annual percent of price spread over 12 months: 1.2% of 250000 adds 250.
        double total = pow + propertyTaxPercent * price / getPercentMonthlyFactor();
        total += price * insurancePercent / getPercentMonthlyFactor();
        total += hoaDues;
        total += factorMortgageInsurance && !premium ? getMortgageInsurance(price, downPaymentPercent, months) : 0;
        return total;
    }

    /**
     * Combines stored preferences with listing data. The tax-percent slot receives
     * getDownPaymentPercent(annotation), the insurance-percent slot receives 0.35, and dues are
     * rounded. Mortgage insurance and the premium surcharge are both left out.
     */
    public double getMonthlyPaymentFor(HomeAnnotation annotation) {
        return getMonthlyPayment(annotation.getPrice(),
                getDownPayment(BaseApplication.getApp()),
                getInterestRate(BaseApplication.getApp()),
                getLoanTerm(BaseApplication.getApp()),
                getDownPaymentPercent(annotation),
                getDefaultDebtRatio(),
                roundedAnnotationValue(annotation),
                false,
                false);
    }

    /**
     * For a non-zero price this equals 1 - downPercent / 100; a zero price gives NaN.
     */
    private static double getLoanRatio(double price, double downPercent) {
        double d = (price * (downPercent / 100));
        return (price - d) / price;
    }
}
