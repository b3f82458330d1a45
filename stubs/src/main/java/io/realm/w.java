/*
 * Stand-in for the proxy interface that Realm's annotation processor generates for com.evsatro.cloudikefiles.core.model.FileRecord
 * (see InMemoryStore): the field accessors the model overrides.
 */
package io.realm;

public interface w {
    String A();
    long B();
    long C();
    long D();
    long E();
    String F();
    long G();
    String H();
    void b(boolean z);
    void f(long j);
    void g(long j);
    void h(long j);
    void i(long j);
    void j(long j);
    void m(String str);
    void n(String str);
    void o(String str);
    void p(String str);
    String q();
    void q(String str);
    String r();
    void r(String str);
    String s();
    void s(String str);
    String t();
    void t(String str);
    void u(String str);
    boolean u();
    String v();
    void v(String str);
    String w();
    void w(String str);
    String x();
    void x(String str);
    String y();
    String z();
}
