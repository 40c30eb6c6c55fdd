/*
 * Tests a string against regular-expression lists read from brand configuration, one for MLS
 * numbers and one for zip codes. Each pattern must match the whole string, since Pattern.matches
 * is used. The first match returns true; a missing list or no match returns false.
 */
package com.aldevex.util;

import java.util.List;
import java.util.regex.Pattern;

import com.aldevex.config.BrandConfig;

public class ListingPatternChecker {
    public static boolean matchesMlsPattern(String str) {
        List<String> patternList = BrandConfig.getInstance().getStringList("mraMlsPatternList");
        if (patternList != null) {
            for (String pattern : patternList) {
                if (Pattern.matches(pattern, str))
                    return true;
            }
        }
        return false;
    }

    public static boolean matchesZipcodePattern(String str) {
        List<String> patternList = BrandConfig.getInstance().getStringList("mraZipcodePatternList");
        if (patternList != null) {
            for (String pattern : patternList) {
                if (Pattern.matches(pattern, str))
                    return true;
            }
        }
        return false;
    }
}
