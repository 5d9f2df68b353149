package it.mediaset.lab.sdk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Immutable snapshot of linear ad tracking values, created only through Builder. Every field may
 * be null. Without equals or hashCode, instances compare by identity.
 */
public class AnalyticsVideoAdData {

	/**
	 * Source retention keeps this annotation out of the class file. Nothing at runtime limits
	 * slotPositionClass to the POSITION_CLASS values, so any string is stored.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface AdPosition {}

	public static final String POSITION_CLASS_PREROLL = "preroll";
	public static final String POSITION_CLASS_MIDROLL = "midroll";
	public static final String POSITION_CLASS_POSTROLL = "postroll";

	/**
	 * Boxed Integers let null mean "not set", distinct from zero.
	 */
	private final Integer slotPlayhead;
	private final String slotId;
	private final String slotPositionClass;
	private final String instanceId;
	private final Integer creativePlayhead;
	private final Integer creativeDuration;
	private final Integer totalSlotCount;
	private final Integer instancesCount;
	private final Integer instanceCurrentIndex;
	private final String creativeApi;
	private final String universalAdId;

	/**
	 * Values are copied from the builder at build time, so later setter calls do not change this
	 * instance.
	 */
	private AnalyticsVideoAdData(Builder builder) {
		slotPositionClass = builder.slotPositionClass;
		slotId = builder.slotId;
		slotPlayhead = builder.slotPlayhead;
		instanceId = builder.instanceId;
		creativePlayhead = builder.creativePlayhead;
		creativeDuration = builder.creativeDuration;
		totalSlotCount = builder.totalSlotCount;
		instancesCount = builder.instancesCount;
		instanceCurrentIndex = builder.instanceCurrentIndex;
		creativeApi = builder.creativeApi;
		universalAdId = builder.universalAdId;
	}

	public String slotId() {
		return slotId;
	}

	@AdPosition
	public String slotPositionClass() {
		return slotPositionClass;
	}

	public String instanceId() {
		return instanceId;
	}

	public Integer slotPlayhead() {
		return slotPlayhead;
	}

	public Integer creativePlayhead() {
		return creativePlayhead;
	}

	public Integer creativeDuration() {
		return creativeDuration;
	}

	public Integer totalSlotCount() {
		return totalSlotCount;
	}

	public Integer instancesCount() {
		return instancesCount;
	}

	public Integer instanceCurrentIndex() {
		return instanceCurrentIndex;
	}

	public String creativeApi() {
		return creativeApi;
	}

	public String universalAdId() {
		return universalAdId;
	}

	@Override
	public String toString() {
		return "AnalyticsVideoAdData{" +
				"slotId='" + slotId + '\'' +
				", slotPositionClass='" + slotPositionClass + '\'' +
				", slotPlayhead=" + slotPlayhead +
				", instanceId='" + instanceId + '\'' +
				", creativePlayhead=" + creativePlayhead +
				", creativeDuration=" + creativeDuration +
				", totalSlotCount=" + totalSlotCount +
				", instancesCount=" + instancesCount +
				", instanceCurrentIndex=" + instanceCurrentIndex +
				", creativeApi='" + creativeApi + '\'' +
				'}';
	}

	/**
	 * Mutable and unsynchronized. It can be reused, and each build() returns a new snapshot of the
	 * current values.
	 */
	public static final class Builder {
		private String slotId;
		private String slotPositionClass;
		private Integer slotPlayhead;
		private String instanceId;
		private Integer creativePlayhead;
		private Integer creativeDuration;
		private Integer totalSlotCount;
		private Integer instancesCount;
		private Integer instanceCurrentIndex;
		private String creativeApi;
		private String universalAdId;

		/**
		 * Every field starts as null, so building with no setters yields an instance whose fields
		 * are all null.
		 */
		public Builder() {
		}

		/**
		 * @param slotId Optional Linear SlotID
		 * @return {@code this}
		 */
		public Builder slotId(String slotId) {
			this.slotId = slotId;
			return this;
		}

		/**
		 * @param slotPositionClass Linear slotPositionClass<br><br>
		 *              accepted values: {@link AdPosition}
		 * @return {@code this}
		 */
		public Builder slotPositionClass(@AdPosition String slotPositionClass) {
			this.slotPositionClass = slotPositionClass;
			return this;
		}


		/**
		 * @param slotPlayhead Optional Linear Slot Playhead
		 * @return {@code this}
		 */
		public Builder slotPlayhead(Integer slotPlayhead) {
			this.slotPlayhead = slotPlayhead;
			return this;
		}

		/**
		 * @param instanceId Optional	Linear InstanceID
		 * @return {@code this}
		 */
		public Builder instanceId(String instanceId) {
			this.instanceId = instanceId;
			return this;
		}

		/**
		 * @param creativePlayhead Optional Linear Creative Playhead
		 * @return {@code this}
		 */
		public Builder creativePlayhead(Integer creativePlayhead) {
			this.creativePlayhead = creativePlayhead;
			return this;
		}


		/**
		 * @param creativeDuration Optional Linear Creative Duration
		 * @return {@code this}
		 */
		public Builder creativeDuration(Integer creativeDuration) {
			this.creativeDuration = creativeDuration;
			return this;
		}


		/**
		 * @param totalSlotCount Optional	Linear Ad Slot Count
		 * @return {@code this}
		 */
		public Builder totalSlotCount(Integer totalSlotCount) {
			this.totalSlotCount = totalSlotCount;
			return this;
		}


		/**
		 * @param instancesCount Optional	Linear Ad Instance Count
		 * @return {@code this}
		 */
		public Builder instancesCount(Integer instancesCount) {
			this.instancesCount = instancesCount;
			return this;
		}


		/**
		 * @param instanceCurrentIndex Optional	Index / N tracking
		 * @return {@code this}
		 */
		public Builder instanceCurrentIndex(Integer instanceCurrentIndex) {
			this.instanceCurrentIndex = instanceCurrentIndex;
			return this;
		}


		/**
		 * @param creativeApi Optional	Creative API
		 * @return {@code this}
		 */
		public Builder creativeApi(String creativeApi) {
			this.creativeApi = creativeApi;
			return this;
		}

		/**
		 * @param universalAdId Optional Linear Universal Ad ID
		 * @return {@code this}
		 */
		public Builder universalAdId(String universalAdId) {
			this.universalAdId = universalAdId;
			return this;
		}

		/**
		 * No field is required or checked here, slotPositionClass included; null and out-of-range
		 * numbers pass through.
		 */
		public AnalyticsVideoAdData build() {
			return new AnalyticsVideoAdData(this);
		}
	}
}
