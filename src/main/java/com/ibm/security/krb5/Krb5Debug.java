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
        strings[0] = unscramble(scramble(""));
        strings[1] = unscramble(scramble(""));
        strings[2] = unscramble(scramble(""));
        strings[3] = unscramble(scramble(""));
        strings[4] = unscramble(scramble(""));
        strings[5] = unscramble(scramble(""));
        strings[6] = unscramble(scramble(""));
        strings[7] = unscramble(scramble(""));
        strings[8] = unscramble(scramble(""));
        strings[9] = unscramble(scramble(""));
        strings[10] = unscramble(scramble(""));
        strings[11] = unscramble(scramble(""));
        strings[12] = unscramble(scramble(""));
        strings[13] = unscramble(scramble(""));
        strings[14] = unscramble(scramble(""));
        strings[15] = unscramble(scramble(""));
        strings[16] = unscramble(scramble(""));
        strings[17] = unscramble(scramble(""));
        strings[18] = unscramble(scramble(""));
        strings[19] = unscramble(scramble(""));
        strings[20] = unscramble(scramble(""));
        strings[21] = unscramble(scramble(""));
        strings[22] = unscramble(scramble(""));
        strings[23] = unscramble(scramble(""));
        strings[24] = unscramble(scramble(""));
        strings[25] = unscramble(scramble(""));
        strings[26] = unscramble(scramble(""));
        strings[27] = unscramble(scramble(""));
        strings[28] = unscramble(scramble(""));
        strings[29] = unscramble(scramble(""));
        strings[30] = unscramble(scramble(""));
        strings[31] = unscramble(scramble(""));
        strings[32] = unscramble(scramble(""));
        strings[33] = unscramble(scramble(""));
        strings[34] = unscramble(scramble(""));
        strings[35] = unscramble(scramble(""));
        strings[36] = unscramble(scramble(""));
        strings[37] = unscramble(scramble(""));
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
        if (flag == 1 || flag == 2) {
            return;
        }
        try {
            if (on(flag)) {
                String s;
                if (this.prefix != null) {
                    s = labels[flag] + this.prefix + " " + (this.prefix.indexOf(threadName) > 0 ? "" : threadName) + " " + msg;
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
        if (flag == 1 || flag == 2) {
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
                        s = labels[flag] + this.prefix + " " + (this.prefix.indexOf(threadName) > 0 ? "" : threadName) + " " + hexDump;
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
        boolean result = enabledFlags.get(flag);
        return result || enabledFlags.get(1);
    }

    public synchronized void set(int flag) {
        if (flag == 2) {
            enabledFlags = new BitSet(FLAG_COUNT);
        } else if (isValidFlag(flag)) {
            enabledFlags.set(flag);
        }
    }

    private boolean isValidFlag(int flag) {
        return flag >= 1 && flag <= 13;
    }

    public void unset(int flag) {
        if (flag == 2) {
            return;
        } else if (flag == 1) {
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
                sb.append("");
            }
            description = sb.toString();
        }
    }

    public void out(int flag, Exception e) {
        if (e == null) {
            return;
        }
        try {
            if (flag == 6 || on(flag)) {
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
            if (flag == 6 || on(flag)) {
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
            enabledFlags.set(2);
            return;
        }
        String value = null;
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
                    || token.equalsIgnoreCase("")
                    || token.equalsIgnoreCase(strings[31])) {
                System.out.println(helpText);
                System.out.flush();
                System.exit(0);
            }
        }
        if (enabledFlags.size() == 0) {
            enabledFlags.set(9);
        }
    }

    static {
        enabledFlags = new BitSet(FLAG_COUNT);
        labels = new String[]{
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble(""))
        };
        helpText = unscramble(scramble(""));
        try {
            configValue = (String) AccessController.doPrivileged(new h());
            applyConfig();
            updateDescription();
        } catch (Exception e) {
            System.err.println(unscramble(scramble("")) + e.toString());
            enabledFlags.set(9);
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
