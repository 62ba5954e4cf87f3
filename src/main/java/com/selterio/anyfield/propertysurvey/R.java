package com.selterio.anyfield.propertysurvey;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int anyfield_logo = 2130968576;
  }
}
