/*
 * Declares custom view attribute sets by hand as arrays of R.attr IDs, each followed by int
 * constants giving the position of every attribute inside its array. A view passes one of the
 * arrays to obtainStyledAttributes and reads the returned TypedArray with the matching constant,
 * so every constant must equal the index of its attribute in the array. Inserting, removing or
 * reordering an entry shifts each later index and means renumbering the constants to match.
 * Entries are listed in alphabetical order of attribute name, and the constants follow that same
 * order.
 */
package com.pritatra.securemessage;

public final class StyleableAttrs
{
    public final static class Styleable
    {
        /**
         * Eight attributes at indexes 0 to 7; for example CircularProgressBar_strokeWidth is 5
         * because R.attr.strokeWidth sits sixth in the array, so reading index 5 of the TypedArray
         * yields the stroke width.
         */
        public final static int[] CircularProgressBar =
                {
                        R.attr.backgroundColor, R.attr.hasShadow, R.attr.progressColor,
                        R.attr.progressSubtitle, R.attr.progressTitle, R.attr.strokeWidth,
                        R.attr.subtitleColor, R.attr.titleColor
                };

        public final static int CircularProgressBar_backgroundColor = 0;
        public final static int CircularProgressBar_hasShadow = 1;
        public final static int CircularProgressBar_progressColor = 2;
        public final static int CircularProgressBar_progressSubtitle = 3;
        public final static int CircularProgressBar_progressTitle = 4;
        public final static int CircularProgressBar_strokeWidth = 5;
        public final static int CircularProgressBar_subtitleColor = 6;
        public final static int CircularProgressBar_titleColor = 7;

        /**
         * Four attributes, indexes 0 to 3, in the same order as the constants that follow.
         */
        public final static int[] Emojicon =
                {
                        R.attr.emojiconSize, R.attr.emojiconTextLength, R.attr.emojiconTextStart,
                        R.attr.emojiconUseSystemDefault
                };

        public final static int Emojicon_emojiconSize = 0;
        public final static int Emojicon_emojiconTextLength = 1;
        public final static int Emojicon_emojiconTextStart = 2;
        public final static int Emojicon_emojiconUseSystemDefault = 3;

        /**
         * Ten attributes, so the constants run from 0 for fitScreenWidth to 9 for textSize.
         */
        public final static int[] FloatLabelEditText =
                {
                        R.attr.fitScreenWidth, R.attr.gravity, R.attr.hint, R.attr.inputType,
                        R.attr.maxLength, R.attr.singleLine, R.attr.text, R.attr.textColorHintFocused,
                        R.attr.textColorHintUnFocused, R.attr.textSize
                };

        public final static int FloatLabelEditText_fitScreenWidth = 0;
        public final static int FloatLabelEditText_gravity = 1;
        public final static int FloatLabelEditText_hint = 2;
        public final static int FloatLabelEditText_inputType = 3;
        public final static int FloatLabelEditText_maxLength = 4;
        public final static int FloatLabelEditText_singleLine = 5;
        public final static int FloatLabelEditText_text = 6;
        public final static int FloatLabelEditText_textColorHintFocused = 7;
        public final static int FloatLabelEditText_textColorHintUnFocused = 8;
        public final static int FloatLabelEditText_textSize = 9;

        /**
         * Six attributes, indexes 0 to 5, from fontProviderAuthority to fontProviderQuery.
         */
        public final static int[] FontFamily =
                {
                        R.attr.fontProviderAuthority, R.attr.fontProviderCerts,
                        R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout,
                        R.attr.fontProviderPackage, R.attr.fontProviderQuery
                };

        public final static int FontFamily_fontProviderAuthority = 0;
        public final static int FontFamily_fontProviderCerts = 1;
        public final static int FontFamily_fontProviderFetchStrategy = 2;
        public final static int FontFamily_fontProviderFetchTimeout = 3;
        public final static int FontFamily_fontProviderPackage = 4;
        public final static int FontFamily_fontProviderQuery = 5;

        /**
         * Three attributes: font at 0, fontStyle at 1 and fontWeight at 2.
         */
        public final static int[] FontFamilyFont =
                {
                        R.attr.font, R.attr.fontStyle, R.attr.fontWeight
                };

        public final static int FontFamilyFont_font = 0;
        public final static int FontFamilyFont_fontStyle = 1;
        public final static int FontFamilyFont_fontWeight = 2;

        /**
         * Three attributes, indexes 0 to 2, with circleCrop first.
         */
        public final static int[] LoadingImageView =
                {
                        R.attr.circleCrop, R.attr.imageAspectRatio, R.attr.imageAspectRatioAdjust
                };

        public final static int LoadingImageView_circleCrop = 0;
        public final static int LoadingImageView_imageAspectRatio = 1;
        public final static int LoadingImageView_imageAspectRatioAdjust = 2;

        /**
         * A single attribute, so its only index is 0.
         */
        public final static int[] PixelatedImageView =
                {
                        R.attr.density
                };

        public final static int PixelatedImageView_density = 0;

        /**
         * Three attributes, indexes 0 to 2, from buttonSize to scopeUris.
         */
        public final static int[] SignInButton =
                {
                        R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris
                };

        public final static int SignInButton_buttonSize = 0;
        public final static int SignInButton_colorScheme = 1;
        public final static int SignInButton_scopeUris = 2;
    }
}
