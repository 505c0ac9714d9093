/*
 * Plain data holder for license fields: a type, issuer and product strings, signature, encrypted
 * data and license bytes, hardware ids and a validity flag. It has no behaviour.
 */
package rdp.model;

public final class LicenseInfo {
   public int type;
   public String issuer;
   public byte[] signature;
   public byte[] encryptedData;
   public byte[] licenseBlob;
   public boolean licenseValid;
   public byte[] hardwareIdBytes;
   public String productVersion;
   public String licenseName;
   public String hardwareId;
   public String clientHardwareId;
   public String productId;
}
