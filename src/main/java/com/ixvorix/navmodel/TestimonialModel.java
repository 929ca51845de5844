/*
 * Mutable bean with a name, image URL, profession and testimonial text. Each is null until set,
 * and no value is checked.
 */
package com.ixvorix.navmodel;

/**
 * A customer testimonial shown on the home screen.
 */
public class TestimonialModel {
    private String name;
    /**
     * Holds only the URL string; loading the picture is left to whatever shows the testimonial.
     */
    private String image_url;
    private String profession;
    private String testimonial;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getProfession() {
        return profession;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public String getTestimonial() {
        return testimonial;
    }

    public void setTestimonial(String testimonial) {
        this.testimonial = testimonial;
    }
}
