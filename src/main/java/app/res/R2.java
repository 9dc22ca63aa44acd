/*
 * Holds named int constants grouped by kind into nested holder classes (attributes, colors,
 * dimensions, ids, layouts, menus and others), plus Styleable int arrays each followed by position
 * constants. Every value is a static final int or an int array set by a literal, so nothing is
 * computed at run time. The outer class and every nested class have private constructors, so they
 * serve only as namespaces for their fields. Several Styleable arrays repeat values declared in
 * Attr, so editing a value in one place without the other leaves the two out of step.
 */
package app.res;

/**
 * Final with a private constructor, so it can be neither subclassed nor instantiated; fields are
 * reached as R2.Attr.attrAlpha and the like.
 */
public final class R2 {

    private R2() {}

    /**
     * From attrBackground to attrMargin the values rise by one, from 2130968986 to 2130968995,
     * while attrDefault, attrAlpha and attrPadding sit apart from that run.
     */
    public static final class Attr {

        /**
         * Each int here is a compile-time constant, so other classes compile the value into their
         * own code and must be recompiled to see a change; this one also equals the third element
         * of Styleable.attrsGroup.
         */
        public static final int attrDefault = 2130968624;
        public static final int attrAlpha = 2130968984;
        public static final int attrBackground = 2130968986;
        public static final int attrBorder = 2130968987;
        public static final int attrColor = 2130968988;
        public static final int attrDivider = 2130968989;
        public static final int attrElevation = 2130968990;
        public static final int attrFont = 2130968991;
        public static final int attrHeight = 2130968992;
        public static final int attrIcon = 2130968993;
        public static final int attrLabel = 2130968994;
        public static final int attrMargin = 2130968995;
        /**
         * Same value as the last element of Styleable.attrsView, at position indexNineD.
         */
        public static final int attrPadding = 2130969593;

        private Attr() {}

    }

    /**
     * Declaration order is not numeric order: colorAccent is one below colorPrimary, and
     * colorSurface is one below colorText.
     */
    public static final class Color {

        public static final int colorPrimary = 2131099679;
        public static final int colorAccent = 2131099678;
        public static final int colorText = 2131099855;
        public static final int colorSurface = 2131099854;

        private Color() {}

    }

    /**
     * Two runs: dimenSmall to dimenMajor are seven consecutive values from 2131165276, and the
     * remaining fifteen, in mixed order, together fill every value from 2131165582 to 2131165596.
     */
    public static final class Dimen {

        public static final int dimenSmall = 2131165276;
        public static final int dimenMedium = 2131165277;
        public static final int dimenLarge = 2131165278;
        public static final int dimenXLarge = 2131165279;
        public static final int dimenXXLarge = 2131165280;
        public static final int dimenMinor = 2131165281;
        public static final int dimenMajor = 2131165282;
        public static final int dimenInset = 2131165584;
        public static final int dimenStroke = 2131165587;
        public static final int dimenDepth = 2131165590;
        public static final int dimenTop = 2131165592;
        public static final int dimenBottom = 2131165593;
        public static final int dimenStart = 2131165594;
        public static final int dimenEnd = 2131165595;
        public static final int dimenLeft = 2131165596;
        /**
         * From here to dimenBase the values fill the gaps left between dimenInset and dimenLeft;
         * for example dimenGutter and dimenSpacing sit just below dimenInset, and dimenOffset sits
         * just above it.
         */
        public static final int dimenGutter = 2131165582;
        public static final int dimenSpacing = 2131165583;
        public static final int dimenOffset = 2131165585;
        public static final int dimenRadius = 2131165586;
        public static final int dimenWidth = 2131165588;
        public static final int dimenHeight = 2131165589;
        public static final int dimenBase = 2131165591;

        private Dimen() {}

    }

    /**
     * Twelve consecutive values, from drawableOne at 2131230888 to drawableTwelve at 2131230899,
     * each one above the previous.
     */
    public static final class Drawable2 {

        public static final int drawableOne = 2131230888;
        public static final int drawableTwo = 2131230889;
        public static final int drawableThree = 2131230890;
        public static final int drawableFour = 2131230891;
        public static final int drawableFive = 2131230892;
        public static final int drawableSix = 2131230893;
        public static final int drawableSeven = 2131230894;
        public static final int drawableEight = 2131230895;
        public static final int drawableNine = 2131230896;
        public static final int drawableTen = 2131230897;
        public static final int drawableEleven = 2131230898;
        public static final int drawableTwelve = 2131230899;

        private Drawable2() {}

    }

    /**
     * Declaration order is not numeric order; the low series from idRow at 2131296271 to idZip at
     * 2131296296 is scattered through the lower half of the class, interleaved with higher,
     * unevenly spaced values.
     */
    public static final class Id {

        /**
         * idTitle to idCancel run from 2131296297 to 2131296303, directly after idZip, so this
         * block and the low series form one unbroken range that starts at idRow.
         */
        public static final int idTitle = 2131296297;
        public static final int idSubtitle = 2131296298;
        public static final int idIcon = 2131296299;
        public static final int idImage = 2131296300;
        public static final int idLabel = 2131296301;
        public static final int idButton = 2131296302;
        public static final int idCancel = 2131296303;
        public static final int idDetails = 2131296317;
        public static final int idHeader = 2131296319;
        public static final int idFooter = 2131296320;
        public static final int idMenu = 2131296327;
        public static final int idList = 2131296329;
        public static final int idSearch = 2131296346;
        public static final int idSave = 2131296357;
        public static final int idSettings = 2131296397;
        public static final int idStatus = 2131296450;
        public static final int idTimer = 2131296501;
        public static final int idRight = 2131296523;
        public static final int idShare = 2131296525;
        public static final int idTabs = 2131296546;
        public static final int idUser = 2131296549;
        public static final int idVideo = 2131296561;
        public static final int idWeb = 2131296562;
        public static final int idZoom = 2131296653;
        public static final int idYes = 2131296655;
        public static final int idZone = 2131296656;
        /**
         * From here the lines alternate between the low series and higher values such as idBadge
         * at 2131296657, so a constant has to be found by name rather than by its neighbours.
         */
        public static final int idRow = 2131296271;
        public static final int idBadge = 2131296657;
        public static final int idColumn = 2131296272;
        public static final int idBanner = 2131296695;
        public static final int idCard = 2131296273;
        public static final int idCaption = 2131296696;
        public static final int idDialog = 2131296274;
        public static final int idChip = 2131296771;
        public static final int idEmpty = 2131296275;
        public static final int idCursor = 2131296772;
        public static final int idFrame = 2131296276;
        public static final int idDrawer = 2131296773;
        public static final int idGroup = 2131296277;
        public static final int idEdit = 2131296774;
        public static final int idHint = 2131296278;
        public static final int idFilter = 2131296775;
        public static final int idInput = 2131296279;
        public static final int idGrid = 2131296776;
        public static final int idJump = 2131296280;
        public static final int idHandle = 2131296777;
        public static final int idKey = 2131296281;
        public static final int idKnob = 2131296778;
        public static final int idLoading = 2131296282;
        public static final int idLegend = 2131296779;
        public static final int idMap = 2131296283;
        public static final int idMessage = 2131296780;
        public static final int idNote = 2131296284;
        public static final int idNavigation = 2131296781;
        public static final int idOption = 2131296285;
        public static final int idOverlay = 2131296782;
        public static final int idPanel = 2131296286;
        public static final int idPreview = 2131296783;
        public static final int idQueue = 2131296287;
        public static final int idProgress = 2131296788;
        public static final int idRecycler = 2131296288;
        public static final int idRadio = 2131296789;
        public static final int idSwitch = 2131296289;
        public static final int idSheet = 2131296843;
        public static final int idText = 2131296290;
        public static final int idTooltip = 2131296844;
        public static final int idUnit = 2131296291;
        /**
         * idValue to idZip end the low series with no higher partners between them; the series
         * finishes at 2131296296.
         */
        public static final int idValue = 2131296292;
        public static final int idWindow = 2131296293;
        public static final int idXml = 2131296294;
        public static final int idYear = 2131296295;
        public static final int idZip = 2131296296;

        private Id() {}

    }

    /**
     * Within R2 the simple name Integer refers to this nested class, not to java.lang.Integer, so
     * code inside R2 that needs the boxed type must qualify it.
     */
    public static final class Integer {

        public static final int integerDefault = 2131361820;

        private Integer() {}

    }

    /**
     * Values rise but are not evenly spaced; layoutItem and layoutDetail are adjacent, as are
     * layoutDialog and layoutRow, and layoutHeader and layoutFooter.
     */
    public static final class Layout {

        public static final int layoutMain = 2131492901;
        public static final int layoutItem = 2131492972;
        public static final int layoutDetail = 2131492973;
        public static final int layoutDialog = 2131492980;
        public static final int layoutRow = 2131492981;
        public static final int layoutHeader = 2131492985;
        public static final int layoutFooter = 2131492986;

        private Layout() {}

    }

    /**
     * Holds one constant in its own holder, following the same private-constructor pattern as the
     * other holders.
     */
    public static final class Mipmap {

        public static final int mipmapLauncher = 2131755273;

        private Mipmap() {}

    }

    /**
     * Values rise in declaration order; menuDebug and menuHelp are adjacent to each other and sit
     * well above the other five.
     */
    public static final class Menu2 {

        public static final int menuMain = 2131820939;
        public static final int menuContext = 2131820940;
        public static final int menuOverflow = 2131820942;
        public static final int menuSearch = 2131820945;
        public static final int menuSettings = 2131820947;
        public static final int menuDebug = 2131821181;
        public static final int menuHelp = 2131821182;

        private Menu2() {}

    }

    /**
     * Each suffixed run of position constants follows an array and has as many entries as that
     * array has elements: three B indexes for attrsGroup, seven C for attrsItem, ten D for
     * attrsView and two E for attrsText.
     */
    public static final class Styleable {

        /**
         * The twelve unsuffixed indexes cover 0 to 11, which matches the twelve elements of
         * attrsLayout, the only array with no suffixed run of its own.
         */
        public static final int indexZero = 0;
        public static final int indexOne = 1;
        public static final int indexTwo = 2;
        public static final int indexThree = 3;
        public static final int indexFour = 4;
        public static final int indexFive = 5;
        public static final int indexSix = 6;
        public static final int indexSeven = 7;
        public static final int indexEight = 8;
        public static final int indexNine = 9;
        public static final int indexTen = 10;
        public static final int indexEleven = 11;

        /**
         * Three elements, so indexTwoB is the last valid position; that position holds the same
         * value as Attr.attrDefault.
         */
        public static final int[] attrsGroup = { 16843173, 16843551, 2130968624 };
        public static final int indexZeroB = 0;
        public static final int indexOneB = 1;
        public static final int indexTwoB = 2;

        /**
         * Seven elements equal, in order, to Attr.attrBackground through Attr.attrHeight, so
         * indexZeroC is the position of attrBackground and indexSixC that of attrHeight.
         */
        public static final int[] attrsItem = { 2130968986, 2130968987, 2130968988, 2130968989, 2130968990, 2130968991, 2130968992 };
        public static final int indexZeroC = 0;
        public static final int indexOneC = 1;
        public static final int indexTwoC = 2;
        public static final int indexThreeC = 3;
        public static final int indexFourC = 4;
        public static final int indexFiveC = 5;
        public static final int indexSixC = 6;

        /**
         * Ten elements: five values not declared in Attr, then attrAlpha, attrIcon, attrLabel,
         * attrMargin and attrPadding at positions indexFiveD to indexNineD.
         */
        public static final int[] attrsView = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130968984, 2130968993, 2130968994, 2130968995, 2130969593 };
        public static final int indexZeroD = 0;
        public static final int indexOneD = 1;
        public static final int indexTwoD = 2;
        public static final int indexThreeD = 3;
        public static final int indexFourD = 4;
        public static final int indexFiveD = 5;
        public static final int indexSixD = 6;
        public static final int indexSevenD = 7;
        public static final int indexEightD = 8;
        public static final int indexNineD = 9;

        /**
         * Twelve elements, none of them declared in Attr; any position above 11 used on it throws
         * ArrayIndexOutOfBoundsException.
         */
        public static final int[] attrsLayout = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };

        /**
         * Two elements; the first repeats the first element of attrsGroup, so the same value sits
         * at position 0 in both arrays.
         */
        public static final int[] attrsText = { 16843173, 16844052 };
        public static final int indexZeroE = 0;
        public static final int indexOneE = 1;

        /**
         * Private, like every holder constructor in R2, so Styleable is never instantiated.
         */
        private Styleable() {}

    }

}
