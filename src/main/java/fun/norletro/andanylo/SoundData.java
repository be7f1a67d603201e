package fun.norletro.andanylo;

/**
 * The built-in sounds, one entry each, as SoundDatabase.loadDefaultSounds reads them:
 * "?:title:category:audioOffset:audioLength:image:imageOffset:imageLength:timestamp".
 * The audio is a slice of the sounds asset at its offset and length; the image is an asset
 * file name, "defaultgif.webp" when the sound has no animation; the timestamp is in seconds
 * and may be empty. An entry's index is its resource id, so the order must not change.
 */
public class SoundData {
    public static String[] getEntries() {
        return new String[] {
                "?:Random sound:Classics:0:8985:random.webp:0:532:",
                "?:Bruh:Classics:8985:5641:bruh.gif:0:1798:1705320000",
                "?:Oh no:Classics:14626:6059:ohno.webp:0:562:1708430400",
                "?:Wow:Classics:20685:4805:wow.gif:0:1564:1711368000",
                "?:Beep :Classics:25490:5223:defaultgif.webp:0:0:1714478400",
                "?:Level up:Games:30713:6686:levelup.gif:0:2551:1718020800",
                "?:Game over:Games:37399:7104:gameover.webp:0:834:1721044800",
                "?:Nice:2024:44503:5432:nice.gif:0:1826:1726833600",
                "?:Surprise:2025:49935:7522:surprise.webp:0:532:1741608000",
        };
    }
}
