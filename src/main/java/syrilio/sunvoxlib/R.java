package syrilio.sunvoxlib;

public final class R {
}
