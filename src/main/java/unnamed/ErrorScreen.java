package unnamed;

public final class ErrorScreen
{
    public BrowserView host;
    public boolean visible = false;
    public String errorMessage;

    /**
     * Paints the error screen
     * 
     * @param graphics Graphics object to use
     * @param availableWidth Available display width
     * @param availableHeight Available display height
     */
    public final void paintError(GraphicsWrapper graphics, int availableWidth, int availableHeight)
    {
        int fontHeight = graphics.getFont().getHeight();
        
        // Room for two text lines plus one pixel above and below: a 12-pixel font gives 26. The
        // box is centred vertically by halving the leftover height.
        int rectHeight = 2 + 2 * fontHeight;
        int rectY = (availableHeight - rectHeight) >> 1;
        int centerX = availableWidth >> 1;
        
        // Draw an exit dialog
        graphics.setColor(0xffffff);
        // The box keeps a 15-pixel margin on each side, so its width is the display width less 30.
        graphics.fillRect(15, rectY, availableWidth - 30, rectHeight);
        graphics.setColor(0x000000);
        graphics.drawRect(15, rectY, availableWidth - 30, rectHeight);
        graphics.setColor(0xff0000);
        // Text starts one pixel below the top border, and the second line sits one font height
        // lower.
        rectY++;
        
        // Draw the error text
        graphics.drawString((errorMessage == null) ? 
            "Unknown System Error" : errorMessage, centerX, rectY, 
            17);
        
        // Draw a message
        graphics.drawString("Press any key to exit",
            centerX, rectY + fontHeight, 17);
    }

    /**
     * Exits the application
     */
    public final void exitApp()
    {
        // Without a host there is nothing to exit, so the call does nothing.
        if(host != null)
        {
            host.exit();
        }
    }
}
