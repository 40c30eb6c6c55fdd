/*
 * Gson exclusion rule that skips values whose type is exactly the given class, and every field
 * declared in that class.
 */
package com.aldevex.apis;

public class ClassExclusionStrategy implements com.google.gson.ExclusionStrategy {

  private final Class<?> excludedThisClass;

  public ClassExclusionStrategy(Class<?> excludedThisClass) {
    this.excludedThisClass = excludedThisClass;
  }

  @Override
  public boolean shouldSkipClass(Class<?> clazz) {
    return excludedThisClass.equals(clazz);
  }

  @Override
  public boolean shouldSkipField(com.google.gson.FieldAttributes f) {
    return excludedThisClass.equals(f.getDeclaringClass());
  }
}
