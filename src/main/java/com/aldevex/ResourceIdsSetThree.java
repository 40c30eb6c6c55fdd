package com.aldevex;

public final class ResourceIdsSetThree
{
    public static final int resourceFirst = 2131689472;
    public static final int resourceSecond = 2131689473;
}
