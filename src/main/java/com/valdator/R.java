package com.valdator;

public final class R {

    public final static class attr {
    }

    public final static class drawable {
    }

    public final static class id {
    }

    public final static class layout {
    }

    public final static class menu {
    }

    public final static class string {
    }

    public final static class style {
    }
    
    public final static class array {
    }

    public final static class raw {
    }

    public final static class color {
    }

    public final static class xml {
    }
}
