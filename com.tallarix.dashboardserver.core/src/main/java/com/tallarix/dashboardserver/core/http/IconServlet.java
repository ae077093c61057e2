/*
 * Serves a feature's icon as PNG, chosen by the node-image parameter, which holds the feature's
 * unique ID, and an optional req-size. The image at the feature's URL is decoded with ImageIO and
 * re-encoded as PNG. Without a monitor nothing is written. A missing ID, an unknown feature or a
 * missing URL forwards to the unknown.png fallback.
 */
package com.tallarix.dashboardserver.core.http;

import com.tallarix.dashboardserver.core.IDashBoardServerFeature;
import com.tallarix.dashboardserver.core.IDashBoardServerMonitor;
import com.tallarix.dashboardserver.core.internal.ServerActivator;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.servlet.GenericServlet;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class IconServlet extends GenericServlet implements Servlet
{

    private static final long serialVersionUID = -8754310712010460129L;

    @Override
    public void service(ServletRequest req, ServletResponse resp) throws ServletException, IOException
    {
        IDashBoardServerMonitor monitor = ServerActivator.getDefault().getMonitor();
        if (monitor != null)
        {
            String uniqueID = req.getParameter("node-image");
            if (uniqueID != null)
            {
                IDashBoardServerFeature feature = monitor.getFeature(uniqueID);
                if (feature != null)
                {
                    // Size stays 0 when req-size is absent or not an integer: req-size=abc gives
                    // 0, while req-size=32 gives 32.
                    int size = 0;
                    String sizeStr = req.getParameter("req-size");
                    try
                    {
                        if (sizeStr != null)
                            size = Integer.parseInt(sizeStr);
                    }
                    catch (NumberFormatException e)
                    {
                        // Use default
                    }

                    URL image = feature.getImageLocation(size);
                    // an image that ImageIO cannot decode reads as null and gets the unknown image
                    BufferedImage bufImg = image != null ? ImageIO.read(image) : null;
                    if (bufImg != null)
                    {
                        // Re-encoding makes the output PNG whatever format the source image had.
                        ImageIO.write(bufImg, "png", resp.getOutputStream());
                        resp.getOutputStream().flush();
                        return;
                    }

                }
            }
            // Reached for a missing parameter, an unknown feature or a missing image, and served
            // by the container's dispatcher.
            req.getRequestDispatcher("/ServerConfig/images/unknown.png").forward(req, resp);
        }
    }
}
