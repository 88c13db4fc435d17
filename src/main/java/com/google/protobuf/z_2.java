/*
 * A protocol buffer lite message with one int field, value_, under field number 1. n0 makes a
 * builder from the shared default instance, O stores a value through it, and m0 reads the value
 * back; l0 returns the default instance, whose value is 0. GeneratedMessageLite calls
 * dynamicMethod to obtain new instances, builders, schema info and the parser.
 */
package com.google.protobuf;

public final class z_2 extends GeneratedMessageLite<z_2, z_2.b_2> implements u0_2 {
    private static final z_2 DEFAULT_INSTANCE;
    private static volatile Parser<z_2> PARSER = null;
    public static final int VALUE_FIELD_NUMBER = 1;
    private int value_;

    public static final class b_2 extends GeneratedMessageLite.Builder<z_2, b_2> implements u0_2 {
        private b_2() {
            super(z_2.DEFAULT_INSTANCE);
        }

        public b_2 O(int value) {
            // copyOnWrite gives the builder its own instance before any change, so the default
            // instance it started from is never mutated.
            copyOnWrite();
            ((z_2) this.instance).o0(value);
            return this;
        }
    }

    static {
        z_2 defaultInstance = new z_2();
        DEFAULT_INSTANCE = defaultInstance;
        // Registration at class load lets the protobuf runtime look up the default instance by
        // class.
        GeneratedMessageLite.registerDefaultInstance(z_2.class, defaultInstance);
    }

    private z_2() {
    }

    public static z_2 l0() {
        return DEFAULT_INSTANCE;
    }

    public static b_2 n0() {
        return (b_2) DEFAULT_INSTANCE.createBuilder();
    }

    private void o0(int value) {
        this.value_ = value;
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new z_2();
            case NEW_BUILDER:
                return new b_2();
            case BUILD_MESSAGE_INFO:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"value_"});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                // Double-checked lazy creation: the volatile PARSER is read again inside the lock,
                // so threads racing here build only one parser.
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (z_2.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                // 1 reports the message as already initialized, so no field check runs; the set
                // case below stores nothing.
                return Byte.valueOf((byte) 1);
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public int m0() {
        return this.value_;
    }
}
