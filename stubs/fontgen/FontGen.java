/*
 * Build-time tool, not part of the MIDlet (it uses java.awt, which a phone does not have): draws
 * the bitmap fonts /fonts/arial_S_L.bmf that unnamed.BitmapFont reads, from DejaVu Sans (Debian
 * package fonts-dejavu-core), and the plain placeholder images of /img. Its output is committed in
 * src/main/resources. Re-run from the repository root:
 *   javac --release 8 -d /tmp/fontgen stubs/fontgen/FontGen.java
 *   java -Djava.awt.headless=true -cp /tmp/fontgen fontgen.FontGen src/main/resources \
 *        /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf
 *
 * .bmf format (big-endian, as BitmapFont.load reads it): boolean (read and ignored; written true),
 * UTF glyph list, one advance byte per glyph, then a PNG strip: glyph i is the column range
 * [sum of the advances before i, + advance i), as high as the strip; the strip height is the line
 * height and the baseline lies lineHeight/5 rows above its bottom. Glyphs are drawn in one colour
 * on a transparent background (BitmapFont does not recolour): S = 0 normal, 1 big (size style 121);
 * L = 0 dark glyphs (black), 1 light glyphs (white, for text colours above 0x7F7F7F).
 */
package fontgen;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class FontGen {
    /** Pixel size and line (strip) height of the normal and the big font. */
    static final int[] SIZES = { 13, 16 };
    static final int[] LINE_HEIGHTS = { 17, 20 };

    public static void main(String[] args) throws Exception {
        File res = new File(args.length > 0 ? args[0] : "src/main/resources");
        String ttf = args.length > 1 ? args[1] : "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
        File fonts = new File(res, "fonts");
        File img = new File(res, "img");
        fonts.mkdirs();
        img.mkdirs();
        Font base = Font.createFont(Font.TRUETYPE_FONT, new File(ttf));
        String chars = glyphList();
        for (int s = 0; s < 2; s++) {
            writeFont(new File(fonts, "arial_" + s + "_0.bmf"), base, SIZES[s], LINE_HEIGHTS[s], chars, 0x000000);
            writeFont(new File(fonts, "arial_" + s + "_1.bmf"), base, SIZES[s], LINE_HEIGHTS[s], chars, 0xFFFFFF);
        }
        writeImages(img);
    }

    /** Printable ASCII 32..126 and Latin-1 160..255 without the soft hyphen. */
    static String glyphList() {
        StringBuffer sb = new StringBuffer();
        for (char c = 32; c <= 126; c++)
            sb.append(c);
        for (char c = 160; c <= 255; c++)
            if (c != 173)
                sb.append(c);
        return sb.toString();
    }

    static Graphics2D textGraphics(BufferedImage im, Font f) {
        Graphics2D g = im.createGraphics();
        g.setFont(f);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setColor(Color.WHITE);
        return g;
    }

    static void writeFont(File out, Font base, int size, int lineHeight, String chars, int rgb) throws IOException {
        Font f = base.deriveFont(Font.PLAIN, (float) size);
        int baseline = lineHeight - lineHeight / 5;
        int n = chars.length();
        int pad = size;
        int[] adv = new int[n];
        int[][] cover = new int[n][];
        int[] cellW = new int[n];
        for (int i = 0; i < n; i++) {
            char c = chars.charAt(i);
            BufferedImage tmp = new BufferedImage(size * 3, lineHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = textGraphics(tmp, f);
            int a = Math.max(1, g.getFontMetrics().charWidth(c));
            g.drawString(String.valueOf(c), pad, baseline);
            g.dispose();
            // ink columns, so the glyph can be kept inside its own cell of the strip
            int minX = Integer.MAX_VALUE, maxX = -1;
            for (int x = 0; x < tmp.getWidth(); x++)
                for (int y = 0; y < lineHeight; y++)
                    if ((tmp.getRGB(x, y) >>> 24) != 0) {
                        minX = Math.min(minX, x);
                        maxX = Math.max(maxX, x);
                    }
            int shift = pad;
            if (maxX >= 0) {
                int inkW = maxX - minX + 1;
                if (inkW > a)
                    a = inkW;
                if (minX - shift < 0)
                    shift = minX;
                else if (maxX - shift >= a)
                    shift = maxX - a + 1;
            }
            if (a > 127)
                throw new IOException("advance too wide for a byte: " + c);
            adv[i] = a;
            cellW[i] = a;
            cover[i] = new int[a * lineHeight];
            for (int x = 0; x < a; x++)
                for (int y = 0; y < lineHeight; y++) {
                    int sx = x + shift;
                    if (sx >= 0 && sx < tmp.getWidth())
                        cover[i][y * a + x] = tmp.getRGB(sx, y) >>> 24;
                }
        }
        int width = 0;
        for (int i = 0; i < n; i++)
            width += adv[i];
        BufferedImage strip = new BufferedImage(width, lineHeight, BufferedImage.TYPE_INT_ARGB);
        int off = 0;
        for (int i = 0; i < n; i++) {
            for (int x = 0; x < cellW[i]; x++)
                for (int y = 0; y < lineHeight; y++) {
                    int al = cover[i][y * cellW[i] + x];
                    if (al != 0)
                        strip.setRGB(off + x, y, (al << 24) | rgb);
                }
            off += adv[i];
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(strip, "png", png);
        DataOutputStream dos = new DataOutputStream(new FileOutputStream(out));
        dos.writeBoolean(true);
        dos.writeUTF(chars);
        for (int i = 0; i < n; i++)
            dos.writeByte(adv[i]);
        png.writeTo(dos);
        dos.close();
    }

    //--- placeholder images

    static BufferedImage canvas(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static Graphics2D shapes(BufferedImage im) {
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        return g;
    }

    static void save(BufferedImage im, File dir, String name) throws IOException {
        ImageIO.write(im, "png", new File(dir, name));
    }

    static void writeImages(File dir) throws IOException {
        // progress_1..8: a spinner of 8 dots, the dark head one step further each frame
        int[] trail = { 0x303030, 0x707070, 0xA0A0A0 };
        for (int frame = 0; frame < 8; frame++) {
            BufferedImage im = canvas(24, 24);
            Graphics2D g = shapes(im);
            for (int k = 0; k < 8; k++) {
                int age = (frame - k + 8) % 8;
                g.setColor(new Color(age < 3 ? trail[age] : 0xD0D0D0));
                double ang = Math.PI * 2 * k / 8;
                double cx = 12 + 8 * Math.sin(ang), cy = 12 - 8 * Math.cos(ang);
                g.fill(new java.awt.geom.Ellipse2D.Double(cx - 2.5, cy - 2.5, 5, 5));
            }
            g.dispose();
            save(im, dir, "progress_" + (frame + 1) + ".png");
        }

        // sys_server.png: a small server box with three drive slots and their lights
        BufferedImage server = canvas(16, 16);
        Graphics2D g = server.createGraphics();
        g.setColor(new Color(0x505050));
        g.fillRect(3, 1, 10, 14);
        for (int row = 0; row < 3; row++) {
            g.setColor(new Color(0xB0B0B0));
            g.fillRect(4, 2 + row * 4, 8, 3);
            g.setColor(new Color(0x20C020));
            g.fillRect(10, 3 + row * 4, 1, 1);
        }
        g.dispose();
        save(server, dir, "sys_server.png");

        // thumbimage_1..5: grey picture placeholders; ImageCache picks N for elements larger than
        // (15 + 20 * (N - 1)) x (16 + 20 * (N - 1)), so each is that size and fits its element
        for (int t = 1; t <= 5; t++) {
            int s = 16 + 20 * (t - 1);
            BufferedImage im = canvas(s, s);
            g = shapes(im);
            g.setColor(new Color(0xE0E0E0));
            g.fillRect(0, 0, s, s);
            g.setColor(new Color(0xB4B4B4));
            java.awt.geom.Path2D.Double hill = new java.awt.geom.Path2D.Double();
            hill.moveTo(s * 0.1, s * 0.85);
            hill.lineTo(s * 0.4, s * 0.4);
            hill.lineTo(s * 0.6, s * 0.65);
            hill.lineTo(s * 0.72, s * 0.52);
            hill.lineTo(s * 0.9, s * 0.85);
            hill.closePath();
            g.fill(hill);
            g.fill(new java.awt.geom.Ellipse2D.Double(s * 0.62, s * 0.15, s * 0.18, s * 0.18));
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g.setColor(new Color(0xA0A0A0));
            g.drawRect(0, 0, s - 1, s - 1);
            g.dispose();
            save(im, dir, "thumbimage_" + t + ".png");
        }

        // sys_vred.png: a red check mark
        BufferedImage vred = canvas(16, 16);
        g = shapes(vred);
        g.setColor(new Color(0xD02020));
        g.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(checkMark(2, 2, 12));
        g.dispose();
        save(vred, dir, "sys_vred.png");

        // c0/c1: check box empty/checked; r0/r1: radio button empty/selected (18 x 18, the box
        // 12 x 12 at 2,3, the free columns on the right part the mark from the label)
        for (int sel = 0; sel < 2; sel++) {
            BufferedImage im = canvas(18, 18);
            g = im.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(2, 3, 12, 12);
            g.setColor(new Color(0x606060));
            g.drawRect(2, 3, 11, 11);
            if (sel == 1) {
                g = shapes(im);
                g.setColor(new Color(0x202020));
                g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(checkMark(4, 5, 8));
            }
            g.dispose();
            save(im, dir, "c" + sel + ".png");

            im = canvas(18, 18);
            g = shapes(im);
            g.setColor(Color.WHITE);
            g.fill(new java.awt.geom.Ellipse2D.Double(2, 3, 12, 12));
            g.setColor(new Color(0x606060));
            g.setStroke(new BasicStroke(1f));
            g.draw(new java.awt.geom.Ellipse2D.Double(2.5, 3.5, 11, 11));
            if (sel == 1) {
                g.setColor(new Color(0x202020));
                g.fill(new java.awt.geom.Ellipse2D.Double(5, 6, 6, 6));
            }
            g.dispose();
            save(im, dir, "r" + sel + ".png");
        }
    }

    /** A check mark inside the square at x,y of side s. */
    static java.awt.geom.Path2D.Double checkMark(double x, double y, double s) {
        java.awt.geom.Path2D.Double p = new java.awt.geom.Path2D.Double();
        p.moveTo(x + s * 0.08, y + s * 0.55);
        p.lineTo(x + s * 0.38, y + s * 0.88);
        p.lineTo(x + s * 0.95, y + s * 0.1);
        return p;
    }
}
