package expo.modules.keys;

public final class R {
  private R() {
  }
}
