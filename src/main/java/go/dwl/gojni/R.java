package go.dwl.gojni;

public final class R {
}
