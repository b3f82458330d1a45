/*
 * Stand-in for the proxy interface that Realm's annotation processor generates for com.evsatro.cloudikefiles.core.model.DownloadTask
 * (see InMemoryStore): the field accessors the model overrides.
 */
package io.realm;

public interface u {
    void b(float f);
    void b(boolean z);
    void d(long j);
    void e(long j);
    void e(String str);
    void f(long j);
    void f(String str);
    String g();
    void g(String str);
    String h();
    void h(String str);
    String i();
    void i(String str);
    String j();
    long k();
    long l();
    long m();
    boolean n();
    float o();
    String p();
}
