/*
 * Serializable wrapper holding one ApplicationConfiguration, with equality and hashing based only
 * on that object.
 */
package co.midalor.sdk.system.net.action.v2.config.pojo;

import co.midalor.sdk.system.net.action.v2.pojo.ApplicationConfiguration;

import java.io.Serializable;

/**
 * Response model related to app's configuration.
 */
public class SdkConfigEntity implements Serializable {

	private ApplicationConfiguration mApplicationConfiguration;

	public ApplicationConfiguration getConfig() {
		return mApplicationConfiguration;
	}

	public void setConfig(ApplicationConfiguration applicationConfiguration) {
		this.mApplicationConfiguration = applicationConfiguration;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With no configuration the result is 31 * 1 + 0 = 31; otherwise it is 31 plus the
		// configuration's own hash.
		result = prime * result + ((mApplicationConfiguration == null) ? 0 : mApplicationConfiguration.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Uses instanceof, so a subclass instance with an equal configuration also compares equal.
		if (!(obj instanceof SdkConfigEntity)) {
			return false;
		}
		SdkConfigEntity other = (SdkConfigEntity) obj;
		// Two entities that both lack a configuration are equal.
		if (mApplicationConfiguration == null) {
			if (other.mApplicationConfiguration != null) {
				return false;
			}
		} else if (!mApplicationConfiguration.equals(other.mApplicationConfiguration)) {
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "GetConfigResponseEntity [mApplicationConfiguration=" + mApplicationConfiguration + ", toString()=" + super.toString() + "]";
	}

}
