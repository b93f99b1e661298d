package com.evsavel.encrypt;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.evsavel.encrypt";
  public static final String BUILD_TYPE = "release";
  public static final String ca = "33333300";
public static final String cb = "75343A1C";

public static final String aia = "33333300";
public static final String aib = "74001316";

public static final String la = "76616300";
public static final String lb = "3C6F1309";

public static final String qa = "33333300";
public static final String qb = "25642156";

public static final String yba = "33333300";
public static final String ybb = "71366401";

public static final String iv4aiaesa = "7F3D235C";
public static final String iv4aiaesb = "753B2414";

public static final String iv4caiaesa = "7F3D235C";
public static final String iv4caiaesb = "03641656";

public static final String iv4lfqaesa = "76646154";
public static final String iv4lfqaesb = "166E2621";


public static final String iv4xqtaesp = "7F3D235C";
public static final String iv4xqtaeps = "3C636517";

public static final String iv4ybaesa = "7F3D235C";
public static final String iv4ybaesb = "76343450";
}
