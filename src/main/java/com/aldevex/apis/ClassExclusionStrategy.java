package com.aldevex.apis;

public class ClassExclusionStrategy implements com.google.gson.a {

  private final Class<?> excludedThisClass;

  public ClassExclusionStrategy(Class<?> excludedThisClass) {
    this.excludedThisClass = excludedThisClass;
  }

  @Override
  public boolean a(Class<?> clazz) {
    return excludedThisClass.equals(clazz);
  }

  @Override
  public boolean b(com.google.gson.b_2 f) {
    return excludedThisClass.equals(f.a());
  }
}
