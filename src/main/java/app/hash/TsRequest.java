/*
 * Holds the three optional TSRequest fields; null means the field is absent.
 */
package app.hash;

final class TsRequest {
  public byte[][] negoTokens;
  public byte[] authInfo;
  public byte[] pubKeyAuth;

  TsRequest() {}
}
