/*
 * Enumerates the command and status codes the app passes around as plain ints, each constant
 * carrying a fixed code from 0 to 32. getValue turns a constant into its code and getEnum turns a
 * code back into the constant, so a sender can pass an int and the receiver can recover the
 * command.
 */
package lanlerel.feng.gao;

public enum ECommand {

    /**
     * Each code equals the constant's position, from 0 for password up to 32 for unknown. A new
     * constant also needs a matching case in getEnum, or its code will decode as unknown.
     */
    password(0),
    cd(1),
    chmod(2),
    close(3),
    del(4),
    dir(5),
    exit(6),
    get(7),
    help(8),
    lcd(9),
    lpwd(10),
    ls(11),
    mget(12),
    mkdir(13),
    mput(14),
    mv(15),
    open(16),
    put(17),
    pwd(18),
    quit(19),
    reget(20),
    ren(21),
    reput(22),
    rm(23),
    rmdir(24),
    homedir(25),
    /**
     * These later codes are status values rather than user commands; for example, cmd_update's
     * code 26 is what the tree adapter passes to the notification handler.
     */
    cmd_update(26),
    cmd_update_wait(27),
    cmd_completed(28),
    cmd_fata_err(29),
    cmd_failed(30),
    cmd_lls(31),
    unknown(32);

    private final int m_value;

    ECommand(int value) {
        m_value = value;
    }

    public int getValue() {
        return m_value;
    }

    /**
     * Decodes with an explicit switch rather than ordinal(). Any value outside 0..31, including
     * negatives and 32 itself, falls to the default and yields unknown. For example, getEnum(26)
     * gives cmd_update and getEnum(99) gives unknown.
     */
    public static ECommand getEnum(int value) {
        ECommand ret;
        switch (value) {
            case 0:
                ret = password;
                break;
            case 1:
                ret = cd;
                break;
            case 2:
                ret = chmod;
                break;
            case 3:
                ret = close;
                break;
            case 4:
                ret = del;
                break;
            case 5:
                ret = dir;
                break;
            case 6:
                ret = exit;
                break;
            case 7:
                ret = get;
                break;
            case 8:
                ret = help;
                break;
            case 9:
                ret = lcd;
                break;
            case 10:
                ret = lpwd;
                break;
            case 11:
                ret = ls;
                break;
            case 12:
                ret = mget;
                break;
            case 13:
                ret = mkdir;
                break;
            case 14:
                ret = mput;
                break;
            case 15:
                ret = mv;
                break;
            case 16:
                ret = open;
                break;
            case 17:
                ret = put;
                break;
            case 18:
                ret = pwd;
                break;
            case 19:
                ret = quit;
                break;
            case 20:
                ret = reget;
                break;
            case 21:
                ret = ren;
                break;
            case 22:
                ret = reput;
                break;
            case 23:
                ret = rm;
                break;
            case 24:
                ret = rmdir;
                break;
            case 25:
                ret = homedir;
                break;
            case 26:
                ret = cmd_update;
                break;
            case 27:
                ret = cmd_update_wait;
                break;
            case 28:
                ret = cmd_completed;
                break;
            case 29:
                ret = cmd_fata_err;
                break;
            case 30:
                ret = cmd_failed;
                break;
            case 31:
                ret = cmd_lls;
                break;
            default:
                ret = unknown;

        }
        return ret;
    }
}
