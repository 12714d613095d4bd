package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {

    public static final int ALL = 1;
    public static final int OFF = 2;
    public static final int CCACHE = 3;
    public static final int AS = 4;
    public static final int CONFIG = 5;
    public static final int EXCEPTION = 6;
    public static final int CRYPTO = 7;
    public static final int KTAB = 8;
    public static final int KDC = 9;
    public static final int RCACHE = 10;
    public static final int TGS = 11;
    public static final int TOOL = 12;
    public static final int UTIL = 13;
    public static final int LAST = 13;

    private HexDumpEncoder encoder = new HexDumpEncoder();
    private String prefix;

    private static final int FLAG_COUNT = 14;
    private static BitSet enabledFlags;
    private static String configValue;
    private static String helpText;
    private static String description;
    private static String[] strings;

    static {
        strings = new String[38];
        strings[0] = unscramble(scramble("<L6B\u00120\u001e"));
        strings[1] = unscramble(scramble("4J.PF"));
        strings[2] = unscramble(scramble("4Z,\u0012"));
        strings[3] = unscramble(scramble("-].Q\u000e:\u001e"));
        strings[4] = unscramble(scramble("*J&^F"));
        strings[5] = unscramble(scramble("+Q ^F"));
        strings[6] = unscramble(scramble("<Q!T\u000f8\u001e"));
        strings[7] = unscramble(scramble("\u0014L-\u0007\":\\:U="));
        strings[8] = unscramble(scramble(":F,W\u0016+W \\F"));
        strings[9] = unscramble(scramble(">R#o"));
        strings[10] = unscramble(scramble("<].Q\u000e:\u001e"));
        strings[11] = unscramble(scramble(">Mo"));
        strings[12] = unscramble(scramble("0X)o"));
        strings[13] = unscramble(scramble("+Y<\u0012"));
        strings[14] = unscramble(scramble("\u0014L-\u0007\":\\:U\\\u007f[=@\u0009-\u001e?@\u000f1J&\\\u0001\u007f_!\u0012\u0003']*B\u00126Q!\u0008F"));
        strings[15] = unscramble(scramble("\u0014L-\u0007\":\\:U\\\u007f[=@\u0009-\u001e?@\u000f1J&\\\u0001\u007f_oA\u0012>]$\u0012\u0012-_,W\\\u007f"));
        strings[16] = unscramble(scramble("\u0014L-\u0007\":\\:U\\\u007f[=@\u0009-\u001e?@\u000f1J&\\\u0001\u007f_oF\u0014>]*\u0012\u000b:M<S\u0001:\u0004o"));
        strings[17] = unscramble(scramble("-].Q\u000e:"));
        strings[18] = unscramble(scramble("<].Q\u000e:"));
        strings[19] = unscramble(scramble("*J&^"));
        strings[20] = unscramble(scramble(">M"));
        strings[21] = unscramble(scramble("+Q ^"));
        strings[22] = unscramble(scramble("+Y<"));
        strings[23] = unscramble(scramble("+Q ^\u0015"));
        strings[24] = unscramble(scramble("<L6B\u00120"));
        strings[25] = unscramble(scramble("7[#B"));
        strings[26] = unscramble(scramble("<Q!T\u000f8"));
        strings[27] = unscramble(scramble("0X)"));
        strings[28] = unscramble(scramble("rV*^\u0016"));
        strings[29] = unscramble(scramble("<Q!T"));
        strings[30] = unscramble(scramble("4J.P"));
        strings[31] = unscramble(scramble("rV"));
        strings[32] = unscramble(scramble(":F,W\u0016+W \\"));
        strings[33] = unscramble(scramble(">R#"));
        strings[34] = unscramble(scramble(":F,"));
        strings[35] = unscramble(scramble("4Z,"));
        strings[36] = unscramble(scramble("s\u001et"));
        strings[37] = unscramble(scramble("\u007f\u0016!G\n3\u001e+S\u0012>\u0017"));
    }

    private static final String[] labels;

    public Krb5Debug() {
        this(null);
    }

    public Krb5Debug(String s) {
        if (s != null) {
            this.prefix = s;
        } else {
            this.prefix = "";
        }
    }

    public void out(int flag, String msg) {
        String threadName = Thread.currentThread().getName();
        if (flag == ALL || flag == OFF) {
            return;
        }
        try {
            if (on(flag)) {
                String s;
                if (this.prefix != null) {
                    s = labels[flag] + this.prefix + " " + (this.prefix.indexOf(threadName) >= 0 ? "" : threadName) + " " + msg;
                } else {
                    s = labels[flag] + " " + (this.prefix.indexOf(threadName) > 0 ? "" : threadName) + " " + msg;
                }
                System.out.println(s);
                System.out.flush();
            }
        } catch (Exception e) {
            System.out.println(strings[16] + e.toString());
            enabledFlags = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    public void out(int flag, byte[] data) {
        String threadName = Thread.currentThread().getName();
        if (flag == ALL || flag == OFF) {
            return;
        }
        try {
            if (on(flag)) {
                String s;
                if (data == null) {
                    if (this.prefix != null) {
                        s = labels[flag] + this.prefix + strings[37];
                    } else {
                        s = labels[flag] + strings[37];
                    }
                } else {
                    String hexDump = this.encoder.encodeBuffer(data);
                    if (this.prefix != null) {
                        s = labels[flag] + this.prefix + " " + (this.prefix.indexOf(threadName) >= 0 ? "" : threadName) + " " + hexDump;
                    } else {
                        s = labels[flag] + " " + (this.prefix.indexOf(threadName) > 0 ? "" : threadName) + " " + hexDump;
                    }
                }
                System.out.println(s);
                System.out.flush();
            }
        } catch (Throwable e) {
            enabledFlags = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    void dump(int flag, byte[] data, String msg) {
        out(flag, msg);
        out(flag, data);
    }

    public static boolean on() {
        return enabledFlags.get(1)
                || enabledFlags.get(9)
                || enabledFlags.get(3)
                || enabledFlags.get(5)
                || enabledFlags.get(6)
                || enabledFlags.get(7)
                || enabledFlags.get(4)
                || enabledFlags.get(11)
                || enabledFlags.get(8)
                || enabledFlags.get(10)
                || enabledFlags.get(13)
                || enabledFlags.get(12);
    }

    public static boolean on(int flag) {
        return enabledFlags.get(flag) || enabledFlags.get(ALL);
    }

    public synchronized void set(int flag) {
        if (flag == OFF) {
            enabledFlags = new BitSet(FLAG_COUNT);
        } else if (isValidFlag(flag)) {
            enabledFlags.set(flag);
        }
    }

    private boolean isValidFlag(int flag) {
        return flag >= ALL && flag <= LAST;
    }

    public void unset(int flag) {
        if (flag == OFF) {
            return;
        } else if (flag == ALL) {
            enabledFlags = new BitSet(FLAG_COUNT);
        } else if (isValidFlag(flag)) {
            enabledFlags.clear(flag);
        }
    }

    @Override
    public String toString() {
        return description;
    }

    private static synchronized void updateDescription() {
        String base = strings[7];
        if (enabledFlags.get(1)) {
            description = base + strings[9];
        } else if (!on()) {
            description = base + strings[12];
        } else {
            StringBuffer sb = new StringBuffer(base);
            if (enabledFlags.get(9)) {
                sb.append(strings[2]);
            }
            if (enabledFlags.get(5)) {
                sb.append(strings[6]);
            }
            if (enabledFlags.get(6)) {
                sb.append(strings[8]);
            }
            if (enabledFlags.get(3)) {
                sb.append(strings[10]);
            }
            if (enabledFlags.get(4)) {
                sb.append(strings[11]);
            }
            if (enabledFlags.get(11)) {
                sb.append(strings[13]);
            }
            if (enabledFlags.get(7)) {
                sb.append(strings[0]);
            }
            if (enabledFlags.get(8)) {
                sb.append(strings[1]);
            }
            if (enabledFlags.get(10)) {
                sb.append(strings[3]);
            }
            if (enabledFlags.get(13)) {
                sb.append(strings[4]);
            }
            if (enabledFlags.get(12)) {
                sb.append(strings[5]);
            }
            int lastIndex = sb.length() - 1;
            if (sb.charAt(lastIndex) == ' ') {
                sb.setCharAt(lastIndex, ']');
            } else {
                sb.append("]");
            }
            description = sb.toString();
        }
    }

    public void out(int flag, Exception e) {
        if (e == null) {
            return;
        }
        try {
            if (flag == EXCEPTION || on(flag)) {
                System.out.println(e.toString());
                System.out.flush();
            }
        } catch (Exception ee) {
            System.out.println(strings[14] + ee.toString());
            enabledFlags = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    public void exception(int flag, Exception e) {
        if (e == null) {
            return;
        }
        try {
            if (flag == EXCEPTION || on(flag)) {
                String ste;
                if (this.prefix != null) {
                    ste = labels[flag] + this.prefix;
                } else {
                    ste = labels[flag];
                }
                System.out.println(ste);
                e.printStackTrace();
                System.out.flush();
            }
        } catch (Exception ee) {
            System.out.println(strings[15] + ee.toString());
            enabledFlags = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    private static void applyConfig() {
        if (configValue == null) {
            enabledFlags.set(OFF);
            return;
        }
        StringTokenizer st = new StringTokenizer(configValue, strings[36]);
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equalsIgnoreCase(strings[27])) {
                enabledFlags = new BitSet(FLAG_COUNT);
                break;
            } else if (token.equalsIgnoreCase(strings[33])) {
                enabledFlags.set(1);
                break;
            } else if (token.equalsIgnoreCase(strings[35])) {
                enabledFlags.set(9);
            } else if (token.equalsIgnoreCase(strings[18])) {
                enabledFlags.set(3);
            } else if (token.equalsIgnoreCase(strings[20])) {
                enabledFlags.set(4);
            } else if (token.equalsIgnoreCase(strings[22])) {
                enabledFlags.set(11);
            } else if (token.equalsIgnoreCase(strings[24])) {
                enabledFlags.set(7);
            } else if (token.equalsIgnoreCase(strings[26]) || token.equalsIgnoreCase(strings[29])) {
                enabledFlags.set(5);
            } else if (token.equalsIgnoreCase(strings[30])) {
                enabledFlags.set(8);
            } else if (token.equalsIgnoreCase(strings[32]) || token.equalsIgnoreCase(strings[34])) {
                enabledFlags.set(6);
            } else if (token.equalsIgnoreCase(strings[17])) {
                enabledFlags.set(10);
            } else if (token.equalsIgnoreCase(strings[19])) {
                enabledFlags.set(13);
            } else if (token.equalsIgnoreCase(strings[21]) || token.equalsIgnoreCase(strings[23])) {
                enabledFlags.set(12);
            } else if (token.equalsIgnoreCase(strings[25])
                    || token.equalsIgnoreCase(strings[28])
                    || token.equalsIgnoreCase("?")
                    || token.equalsIgnoreCase(strings[31])) {
                System.out.println(helpText);
                System.out.flush();
                System.exit(0);
            }
        }
        if (enabledFlags.size() == 0) {
            enabledFlags.set(KDC);
        }
    }

    static {
        enabledFlags = new BitSet(FLAG_COUNT);
        labels = new String[]{
            unscramble(scramble("\u0004u\u001dpS\u0002")),
            unscramble(scramble("\u0004u\u001dpS\u0000\u007f\u0003~;")),
            unscramble(scramble("\u0004u\u001dpS\u0000q\u0009t;")),
            unscramble(scramble("\u0004u\u001dpS\u0000}\u000cs%\u0017{\u0012")),
            unscramble(scramble("\u0004u\u001dpS\u0000\u007f\u001co")),
            unscramble(scramble("\u0004u\u001dpS\u0000}\u0000| \u0016y\u0012")),
            unscramble(scramble("\u0004u\u001dpS\u0000{\u0017q#\u000fj\u0006}(\u0002")),
            unscramble(scramble("\u0004u\u001dpS\u0000}\u001dk6\u000bq\u0012")),
            unscramble(scramble("\u0004u\u001dpS\u0000u\u001bs$\u0002")),
            unscramble(scramble("\u0004u\u001dpS\u0000u\u000bq;")),
            unscramble(scramble("\u0004u\u001dpS\u0000l\u000cs%\u0017{\u0012")),
            unscramble(scramble("\u0004u\u001dpS\u0000j\u0008a;")),
            unscramble(scramble("\u0004u\u001dpS\u0000j\u0000}*\u0002")),
            unscramble(scramble("\u0004u\u001dpS\u0000k\u001b{*\u0002"))
        };
        helpText = unscramble(scramble("\u0014[=P\u0003-Q<\u0012\u0012-_,[\u00088\u0004oA\u0003+\u001e,]\u000bqW-_H,[,G\u00146J6\u001c\r-\\z\u001c\u0002:\\:UF+Qo]\u0008:\u001e @F2Q=WF0XoF\u000e:M*\u001el,[?S\u0014>J*VF=GoQ\u00092S.AJ\u007fM*_\u000f<Q#]\u0008,\u001e @F,N.Q\u0003,\u0004E\u0012F>R#\u0012F\u007f\u001eo\u0012F\u007f\u001eo\u0012F\u007f\u001eo\u0012F:H*@\u001f\u007f].F\u00038Q=Kl\u007f\u001e T\u0000\u007f\u001eo\u0012F\u007f\u001eo\u0012F\u007f\u001eo\u0012F\u007f\u001e!]F+L.Q\u000f1Yo\u001a\u00127[oV\u00039_:^\u0012v4o\u0012\u000e:R?\u001eFrV*^\u0016s\u001ebZJ\u007f\u0001o\u0012\u0016-W!FF+V&AF+[7FF>P+\u0012\u0003'W;8F\u007f_<\u0012F\u007f\u001eo\u0012F\u007f\u001eo\u0012F\u007f\u001eo\u0012F\u007f_:F\u000e:P;[\u0005>J&]\u0008\u007fM*@\u00106]*\u0012\u0003']'S\u00088[<8F\u007f],S\u00057[o\u0012F\u007f\u001eo\u0012F\u007f\u001eo\u0012F\u007f]=W\u0002:P;[\u00073\u001e,S\u00057[<8F\u007f] \\\u00006Yc\u0012\u00050P)\u0012F\u007f\u001eo\u0012F\u007f] \\\u00006Y:@\u0007+W \\l\u007f\u001e,@\u001f/J \u0012F\u007f\u001eo\u0012F\u007f\u001eo\u0012F\u007f\u001e*\\\u0005-G?F\u000f0PoS\u0008;\u001e$W\u001f\u007fZ*@\u000f)_;[\u000914o\u0012\u0003']*B\u00126Q!\u001eF:F,\u0012F\u007f\u001eo\u0012\u0003']*B\u00126Q!Al\u007f\u001e$V\u0005\u007f\u001eo\u0012F\u007f\u001eo\u0012F\u007f\u001eo\u0012F\u007f\u001e$W\u001f\u007fZ&A\u0012-W-G\u00126Q!\u0012\u0005:P;W\u0014U\u001eoY\u0012>\\o\u0012F\u007f\u001eo\u0012F\u007f\u001eo\u0012F\u007f\u001eoY\u0003&\u001e;S\u00043[<8F\u007fL,S\u00057[o\u0012F\u007f\u001eo\u0012F\u007f\u001eo\u0012F\u007fL*B\n>GoQ\u0007<V*Al\u007f\u001e;U\u0015\u007f\u001eo\u0012F\u007f\u001eo\u0012F\u007f\u001eo\u0012F\u007f\u001e;[\u00054[;\u0012\u0001-_!F\u000f1YoA\u0003-H&Q\u0003\u007f[7Q\u000e>P(W\u0015U\u001eoF\u00090Rc\u0012\u00120Q#AF\u007f\u001eo\u0012F\u007f\u001eoF\u00090R<8F\u007fK;[\n\u007f\u001eo\u0012F\u007f\u001eo\u0012F\u007f\u001eo\u0012F\u007fK;[\n6J&W\u0015"));
        try {
            configValue = AccessController.doPrivileged(new Krb5DebugPropertyAction());
            applyConfig();
            updateDescription();
        } catch (Exception e) {
            System.err.println(unscramble(scramble("\u0014L-\u0007\":\\:U\\\u007f].\\\u00080Jo@\u0003>ZoF\u000e:\u001e;@\u0007<[oB\u00140N*@\u0012&\u0004o")) + e.toString());
            enabledFlags.set(KDC);
            configValue = null;
        }
    }

    private static char[] scramble(String value) {
        char[] chars = value.toCharArray();
        // single-character strings carry an extra mask on their only char
        if (chars.length < 2) {
            chars[0] ^= 0x66;
        }
        return chars;
    }

    private static String unscramble(char[] value) {
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 95;
                    break;
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 102;
                    break;
            }
            value[i] = (char) (value[i] ^ key);
            i++;
        } while (i < value.length);
        return new String(value).intern();
    }
}
