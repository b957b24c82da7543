/*
 * Holds four strings, Part1 to Part4, behind plain getters and setters. There is no validation,
 * and each field is null until it is set.
 */
package com.cydedex.pojo;

public class BookModel {
    private String Part1;
    private String Part2;
    private String Part3;
    private String Part4;

    public String getPart1() {
        return Part1;
    }

    public void setPart1(String part1) {
        this.Part1 = part1;
    }

    public String getPart2() {
        return Part2;
    }

    public void setPart2(String part2) {
        this.Part2 = part2;
    }

    public String getPart3() {
        return Part3;
    }

    public void setPart3(String part3) {
        this.Part3 = part3;
    }

    public String getPart4() {
        return Part4;
    }

    public void setPart4(String part4) {
        this.Part4 = part4;
    }
}
