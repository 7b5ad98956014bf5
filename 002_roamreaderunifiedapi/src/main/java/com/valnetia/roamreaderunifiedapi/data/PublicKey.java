package com.valnetia.roamreaderunifiedapi.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.Serializable;

public final class PublicKey implements Serializable {

	/**
	 * Changing this value stops previously serialised instances from deserialising.
	 */
	private static final long serialVersionUID = 1L;


	@NonNull
	private String rid;
	@NonNull
	private String certAuthPublicKeyIndex;
	private String publicKey;
	private String publicKeyExponent;
	private String checksum;

	/**
	 * Instantiates a new Public key.
	 */
	public PublicKey() {
		rid = "";
		certAuthPublicKeyIndex = "";
	}

	/**
	 * Instantiates a new Public key.
	 *
	 * @param rid                      the rid
	 * @param certAuthPublicKeyIndex   the cert auth public key index
	 * @param publicKey                the public key
	 * @param publicKeyExponent        the public key exponent
	 */
	public PublicKey(@NonNull String rid, @NonNull String certAuthPublicKeyIndex, String publicKey, String publicKeyExponent) {
		this(rid, certAuthPublicKeyIndex, publicKey, publicKeyExponent, null);
	}

	/**
	 * Instantiates a new Public key.
	 *
	 * @param rid                      the rid
	 * @param certAuthPublicKeyIndex   the cert auth public key index
	 * @param publicKey                the public key
	 * @param publicKeyExponent        the public key exponent
	 * @param checksum                 the checksum
	 */
	public PublicKey(@NonNull String rid, @NonNull String certAuthPublicKeyIndex, String publicKey, String publicKeyExponent, String checksum) {
		this.rid = rid;
		this.certAuthPublicKeyIndex = certAuthPublicKeyIndex;
		this.publicKey = publicKey;
		this.publicKeyExponent = publicKeyExponent;
		this.checksum = checksum;
	}

	/**
	 * Sets rid.
	 *
	 * @param rid the rid
	 */
	public void setRid(@NonNull String rid) {
		this.rid = rid;
	}

	/**
	 * Sets cert auth public key index.
	 *
	 * @param certAuthPublicKeyIndex the cert auth public key index
	 */
	public void setCertAuthPublicKeyIndex(@NonNull String certAuthPublicKeyIndex) {
		this.certAuthPublicKeyIndex = certAuthPublicKeyIndex;
	}

	/**
	 * Sets public key.
	 *
	 * @param publicKey the public key
	 */
	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	/**
	 * Sets public key exponent.
	 *
	 * @param publicKeyExponent the public key exponent
	 */
	public void setPublicKeyExponent(String publicKeyExponent) {
		this.publicKeyExponent = publicKeyExponent;
	}

	/**
	 * Sets checksum.
	 *
	 * @param checksum the checksum
	 */
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	/**
	 * Gets rid.
	 *
	 * @return the rid
	 */
	@Deprecated
	public String getRID() {
		return getRid();
	}

	/**
	 * Gets rid.
	 *
	 * @return the rid
	 */
	@NonNull
	public String getRid() {
		return rid;
	}

	/**
	 * Gets cert auth public key index.
	 *
	 * @return the cert auth public key index
	 */
	@Deprecated
	public String getCAPublicKeyIndex() {
		return getCertAuthPublicKeyIndex();
	}

	/**
	 * Gets cert auth public key index.
	 *
	 * @return the cert auth public key index
	 */
	@NonNull
	public String getCertAuthPublicKeyIndex() {
		return certAuthPublicKeyIndex;
	}

	/**
	 * Gets key.
	 *
	 * @return the key
	 */
	@Deprecated
	public String getKey() {
		return getPublicKey();
	}
	/**
	 * Gets public key.
	 *
	 * @return the public key
	 */
	public String getPublicKey() {
		return publicKey;
	}

	/**
	 * Gets exponent of public key.
	 *
	 * @return the exponent of public key
	 */
	@Deprecated
	public String getExponentOfPublicKey() {
		return getPublicKeyExponent();
	}

	/**
	 * Gets public key exponent.
	 *
	 * @return the public key exponent
	 */
	public String getPublicKeyExponent() {
		return publicKeyExponent;
	}

	/**
	 * Gets checksum.
	 *
	 * @return the checksum
	 */
	public String getChecksum() {
		return checksum;
	}

	/**
	 * Gets formatted string.
	 *
	 * @return the formatted string
	 */
	public String getFormattedString() {
		// Concatenated hex with no separators, so the field order is the format: RID, index, key
		// length, key, exponent, checksum.
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(getRID());
		stringBuilder.append(getCAPublicKeyIndex());
		// The key length in bytes is half the hex length, written as uppercase hex. For example,
		// 256 hex chars gives "80". %02X only sets a minimum width, so above 255 bytes this takes
		// three digits. A null key throws here.
		stringBuilder.append(String.format("%02X", getKey().length() / 2));
		stringBuilder.append(getKey());

		// Exponent 65537, given with or without its leading zero, is written as the single marker
		// "FF". Any other exponent is written as stored.
		if ("010001".equals(publicKeyExponent) || "10001".equals(publicKeyExponent)) {
			stringBuilder.append("FF");
		} else {
			stringBuilder.append(getExponentOfPublicKey());
		}

		// A missing or empty checksum is replaced by a fixed all-zero placeholder, so the field is
		// always present.
		if (!TextUtils.isEmpty(getChecksum())) {
			stringBuilder.append(getChecksum());
		} else {
			stringBuilder.append("0000000000000000000000000000000000000000");
		}

		return stringBuilder.toString();
	}

	@Override
	public int hashCode() {
		// Uses the same five fields as equals().
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((certAuthPublicKeyIndex == null) ? 0
						: certAuthPublicKeyIndex.hashCode());
		result = prime * result + ((checksum == null) ? 0 : checksum.hashCode());
		result = prime
				* result
				+ ((publicKeyExponent == null) ? 0 : publicKeyExponent.hashCode());
		result = prime * result + ((publicKey == null) ? 0 : publicKey.hashCode());
		result = prime * result + ((rid == null) ? 0 : rid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PublicKey other = (PublicKey) obj;
		if (certAuthPublicKeyIndex == null) {
			if (other.certAuthPublicKeyIndex != null)
				return false;
		} else if (!certAuthPublicKeyIndex.equals(other.certAuthPublicKeyIndex))
			return false;
		if (checksum == null) {
			if (other.checksum != null)
				return false;
		} else if (!checksum.equals(other.checksum))
			return false;
		if (publicKeyExponent == null) {
			if (other.publicKeyExponent != null)
				return false;
		} else if (!publicKeyExponent.equals(other.publicKeyExponent))
			return false;
		if (publicKey == null) {
			if (other.publicKey != null)
				return false;
		} else if (!publicKey.equals(other.publicKey))
			return false;
		if (rid == null) {
			if (other.rid != null)
				return false;
		} else if (!rid.equals(other.rid))
			return false;
		return true;
	}

}
