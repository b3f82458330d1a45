/*
 * Stand-in for the proxy interface that Realm's annotation processor generates for com.evsatro.cloudikefiles.core.model.CacheInfo
 * (see InMemoryStore): the field accessors the model overrides.
 */
package io.realm;

public interface s {
    String K_();
    String d();
    void d(String str);
    void e(String str);
    String f();
    void f(String str);
}
