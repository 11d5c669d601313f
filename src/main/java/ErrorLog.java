import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Класс, обрабатывающий ошибки. Запоминает первую ошибку и отрисовывает её.
 */
class ErrorLog {
   // Первое зарегистрированное исключение.
   static private Exception firstError;

   static private String errorMessage;

   // Запомнить первую ошибку и вывести сообщение в консоль.
   static final void logError(Exception ex, String message) {
      // Only the first error is kept for display; every later one is still printed to the console.
      if (firstError == null) {
         firstError = ex;
         errorMessage = message;
      }

      System.out.println("ERROR: " + message);
      ex.printStackTrace();
   }

   // Отрисовать ошибку, возникшую в обработчике.
   static final void drawError(Graphics g) {
      final int x = 5;
      int y = 5;
      Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

      // Resets the clip to the full 176x220 area so a clip left over from earlier drawing cannot
      // hide the message.
      g.setClip(0, 0, 176, 220);
      g.clipRect(0, 0, 176, 220);

      if ((errorMessage != null) || (firstError != null)) {
         g.setFont(font);
         g.setColor(0xFF0000);
         g.drawString("v" + GolfCanvas.appVersion, x, y, g.LEFT | g.TOP);
         y += 15;
         g.drawString(errorMessage, x, y, g.LEFT | g.TOP);
         y += 15;
         g.drawString("[" + firstError + "]", x, y, g.LEFT | g.TOP);
      }
   }
}
