package com.melletix.splitview;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int handle = 2130903190;
        public static final int primaryContent = 2130903252;
        public static final int secondaryContent = 2130903267;
    }

    public static final class layout {
        private layout() {
        }

        public static final int main = 2131427367;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131558433;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] SplitView = {R.attr.handle, R.attr.primaryContent, R.attr.secondaryContent};
        public static final int SplitView_handle = 0;
        public static final int SplitView_primaryContent = 1;
        public static final int SplitView_secondaryContent = 2;
    }
}
