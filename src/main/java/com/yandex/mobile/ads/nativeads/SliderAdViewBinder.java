/*
 * Collects the child views that a slider ad view uses to show the parts of an ad. A Builder is
 * created with the SliderAdView, optional views are attached through chained setters, and build()
 * copies every builder field into a binder whose fields are all final. The binder's getters are
 * package-private, so only code in this package reads the bound views. Each optional getter
 * returns null when its setter was never called or was last passed null.
 */
package com.yandex.mobile.ads.nativeads;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class SliderAdViewBinder {

    /**
     * The one view that is set through the Builder constructor rather than a setter; it is
     * annotated non-null, while every other field is nullable.
     */
    private final SliderAdView sliderAdView;
    @Nullable
    private final TextView ageView;
    @Nullable
    private final TextView bodyView;
    @Nullable
    private final TextView callToActionView;
    @Nullable
    private final TextView domainView;
    @Nullable
    private final ImageView faviconView;
    @Nullable
    private final TextView feedbackView;
    @Nullable
    private final ImageView iconView;
    @Nullable
    private final MediaView mediaView;
    @Nullable
    private final TextView priceView;
    @Nullable
    private final View ratingView;
    @Nullable
    private final TextView reviewCountView;
    @Nullable
    private final TextView sponsoredView;
    @Nullable
    private final TextView titleView;
    @Nullable
    private final TextView warningView;

    /**
     * Private, so instances come only from Builder.build(). The fields are read from the builder
     * at this moment, so setter calls made on the same builder afterwards do not reach a binder
     * that was already built.
     */
    private SliderAdViewBinder(@NonNull Builder builder) {
        sliderAdView = builder.sliderAdView;
        ageView = builder.ageView;
        bodyView = builder.bodyView;
        callToActionView = builder.callToActionView;
        domainView = builder.domainView;
        faviconView = builder.faviconView;
        feedbackView = builder.feedbackView;
        iconView = builder.iconView;
        mediaView = builder.mediaView;
        priceView = builder.priceView;
        ratingView = builder.ratingView;
        reviewCountView = builder.reviewCountView;
        sponsoredView = builder.sponsoredView;
        titleView = builder.titleView;
        warningView = builder.warningView;
    }

    @NonNull
    SliderAdView getSliderAdView() {
        return sliderAdView;
    }

    @Nullable
    TextView getAgeView() {
        return ageView;
    }

    @Nullable
    TextView getBodyView() {
        return bodyView;
    }

    @Nullable
    TextView getCallToActionView() {
        return callToActionView;
    }

    @Nullable
    TextView getDomainView() {
        return domainView;
    }

    @Nullable
    ImageView getFaviconView() {
        return faviconView;
    }

    @Nullable
    TextView getFeedbackView() {
        return feedbackView;
    }

    @Nullable
    ImageView getIconView() {
        return iconView;
    }

    @Nullable
    MediaView getMediaView() {
        return mediaView;
    }

    @Nullable
    TextView getPriceView() {
        return priceView;
    }

    /**
     * Declared as plain View even though the setter accepts only views that also implement Rating;
     * code that needs the Rating side must cast the returned value.
     */
    @Nullable
    View getRatingView() {
        return ratingView;
    }

    @Nullable
    TextView getReviewCountView() {
        return reviewCountView;
    }

    @Nullable
    TextView getSponsoredView() {
        return sponsoredView;
    }

    @Nullable
    TextView getTitleView() {
        return titleView;
    }

    @Nullable
    TextView getWarningView() {
        return warningView;
    }

    public static final class Builder {

        /**
         * Final and assigned in the constructor, so a builder always carries the slider view that
         * was passed to its constructor.
         */
        private final SliderAdView sliderAdView;
        /**
         * Each optional field starts null and stays null unless its setter is called. Passing null
         * to a setter clears a value that was set earlier.
         */
        private TextView ageView;
        private TextView bodyView;
        private TextView callToActionView;
        private TextView domainView;
        private ImageView faviconView;
        private TextView feedbackView;
        private ImageView iconView;
        private MediaView mediaView;
        private TextView priceView;
        private View ratingView;
        private TextView reviewCountView;
        private TextView sponsoredView;
        private TextView titleView;
        private TextView warningView;

        public Builder(@NonNull SliderAdView sliderAdView) {
            this.sliderAdView = sliderAdView;
        }

        /**
         * Can be called more than once. Each call makes a new binder from the builder's current
         * values, and the builder stays usable for further changes.
         */
        @NonNull
        public SliderAdViewBinder build() {
            return new SliderAdViewBinder(this);
        }

        /**
         * Every setter overwrites any earlier value and returns this same builder, so calls chain,
         * for example new Builder(v).setTitleView(t).setBodyView(b).build().
         */
        @NonNull
        public Builder setAgeView(@Nullable TextView ageView) {
            this.ageView = ageView;
            return this;
        }

        @NonNull
        public Builder setBodyView(@Nullable TextView bodyView) {
            this.bodyView = bodyView;
            return this;
        }

        @NonNull
        public Builder setCallToActionView(@Nullable TextView callToActionView) {
            this.callToActionView = callToActionView;
            return this;
        }

        @NonNull
        public Builder setDomainView(@Nullable TextView domainView) {
            this.domainView = domainView;
            return this;
        }

        @NonNull
        public Builder setFaviconView(@Nullable ImageView faviconView) {
            this.faviconView = faviconView;
            return this;
        }

        @NonNull
        public Builder setFeedbackView(@Nullable TextView feedbackView) {
            this.feedbackView = feedbackView;
            return this;
        }

        @NonNull
        public Builder setIconView(@Nullable ImageView iconView) {
            this.iconView = iconView;
            return this;
        }

        /**
         * Stores a MediaView rather than an ImageView, so the binder keeps this slot separate from
         * the icon and favicon image slots.
         */
        @NonNull
        public Builder setMediaView(@Nullable MediaView mediaView) {
            this.mediaView = mediaView;
            return this;
        }

        @NonNull
        public Builder setPriceView(@Nullable TextView priceView) {
            this.priceView = priceView;
            return this;
        }

        /**
         * The bound T extends View & Rating makes the compiler reject an argument that is not both
         * a View and a Rating. The value is then stored in a View field, so the binder no longer
         * records the Rating type.
         */
        @NonNull
        public <T extends View & Rating> Builder setRatingView(@Nullable T view) {
            this.ratingView = view;
            return this;
        }

        @NonNull
        public Builder setReviewCountView(@Nullable TextView reviewCountView) {
            this.reviewCountView = reviewCountView;
            return this;
        }

        @NonNull
        public Builder setSponsoredView(@Nullable TextView sponsoredView) {
            this.sponsoredView = sponsoredView;
            return this;
        }

        @NonNull
        public Builder setTitleView(@Nullable TextView titleView) {
            this.titleView = titleView;
            return this;
        }

        /**
         * The last optional slot. A view added here must also be added as a binder field and
         * copied in the private constructor, or build() will drop it.
         */
        @NonNull
        public Builder setWarningView(@Nullable TextView warningView) {
            this.warningView = warningView;
            return this;
        }
    }
}
