// Part of the map search stand-in (the AMap search SDK under the obfuscated names the app calls):
// the result of a forward geocode, which the app never asks for; it only names the type.
package c.a.a.c.f;

public class c_2 {
}
