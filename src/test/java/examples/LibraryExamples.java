package examples;

import app.codec.Decoder;
import app.codec.Encoder;
import app.filter.kernel.ByteIntFilter;
import app.image.ByteInputImage;
import app.image.ByteOutputImage;
import app.numeric.bidiag.BidiagonalSolver;
import app.registry.Registrant;
import app.types.TypeRegistry;
import app.util.pool.ObjectPool;
import java.util.Arrays;
import media.filter.rows.UnsignedByteTripleMean;
import media.image.types.InterleavedUnsignedByteImage;
import media.image.types.UnsignedByteImage;

/** One short example per library group (J57-J59), each printing what it computed. */
public class LibraryExamples {

    public static void main(String[] args) {
        // J57: smooth a row with the kernel 1-2-1, then average the three bands of an RGB row
        byte[] row = {0, 100, 0, 0, (byte) 200}, smooth = new byte[5];
        new ByteIntFilter(new ByteOutputImage(5, 0), 1, new ByteInputImage(5, 0), 5, 3, row,
                new int[] {1, 2, 1}, smooth, 2, 4).accept(0);
        System.out.println("J57 smoothed row: " + Arrays.toString(smooth));
        InterleavedUnsignedByteImage rgb = new InterleavedUnsignedByteImage(2, 1, 3);
        rgb.data = new byte[] {(byte) 255, (byte) 255, 0, 10, 20, 30};
        UnsignedByteImage gray = new UnsignedByteImage(2, 1);
        new UnsignedByteTripleMean(rgb, gray).accept(0);
        System.out.println("J57 gray row: " + (gray.pixels[0] & 0xFF) + ", " + (gray.pixels[1] & 0xFF));

        // J58: one implicit QR step on the bidiagonal matrix diag(3, 2, 1) + off-diagonal (1, 1)
        BidiagonalSolver qr = new BidiagonalSolver();
        qr.diagonal = new double[] {3, 2, 1};
        qr.offDiagonal = new double[] {1, 1};
        qr.endIndex = 2;
        qr.qrStep(qr.pivotMagnitude(), 0, false);
        System.out.printf("J58 after a QR step: diagonal %s, off-diagonal %s%n",
                Arrays.toString(qr.diagonal), Arrays.toString(qr.offDiagonal));

        // J59: type ids from the registry, and a pool that hands back what was released
        System.out.println("J59 type ids: Encoder " + TypeRegistry.register(Encoder.class)
                + ", Decoder " + TypeRegistry.register(Decoder.class)
                + ", Registrant " + TypeRegistry.register(Registrant.class));
        ObjectPool<StringBuilder> pool = new ObjectPool<>(StringBuilder::new);
        StringBuilder buffer = pool.acquire().append("reused");
        pool.release(buffer);
        System.out.println("J59 pool gives back the released buffer: " + (pool.acquire() == buffer));
    }
}
