/*
 * Holds app-wide constants for other code to read: external page addresses, regular expressions
 * for finding mentions and tags in post text and for checking names and usernames, an API version
 * number, two feed identifiers, image size and compression settings, language codes and Base64
 * icon text. Every member is a const val inside an object, so each value is fixed at compile time
 * and copied into every place that uses it. There is no mutable state and no call order to
 * respect.
 */
package com.veltaza.feedc.application

object Constants {

    const val PRIVACY_POLICY_LINK = "https://app.example/privacy"
    const val TERMS_SERVICE_LINK = "https://app.example/terms"
    const val STORE_URL = "https://play.google.com/store/apps/details?id=com.veltaza.feedc"

    /**
     * Matches a whole HTML anchor element, allowing spaces inside the opening and closing tags,
     * and captures the link text in group 1. The lazy (.*?) stops at the first closing tag, so "<a
     * href='u'>Ann</a> and <a>Bo</a>" gives two matches, with groups "Ann" and "Bo".
     */
    const val mentionRegex = "<\\s*a[^>]*>(.*?)<\\s*\\/\\s*a>"
    /**
     * The match includes the character before the # (a space or one of . , ! ? ;) unless the tag
     * starts the text, so in "hi #café!" the match is " #café" with its leading space. \p{L}
     * accepts letters from any script, and because of * a lone "#" also matches.
     */
    const val hashtagRegex = "(?:^|\\s|$|[.,!?;])#[\\p{L}0-9_]*"
    const val tagRegex = "(?:^|\\s|$|[.,!?;])[@#][\\p{L}0-9_]*"
    /**
     * The whole string must be one or more letters of any script, spaces, dots, apostrophes or
     * hyphens: "Anne-Marie O'Neil" passes, while "R2-D2" fails on the digits.
     */
    const val nameRegex = "^[\\p{L} .'-]+$"
    /**
     * Allows only lowercase ASCII letters, digits and underscore, anchored at both ends: "john_99"
     * passes and "John" fails. Because of *, an empty string also passes.
     */
    const val usernameRegex = "^[a-z0-9_]*$"

    const val API_VERSION = 60
    const val LOCAL_FEED_ID = "around"
    const val WORLD_FEED_ID = "world"

    const val PHOTO_USER_SIZE = 700
    const val PHOTO_IMAGE_SIZE = 1000
    const val COMPRESS_IMAGE_QUALITY = 50
    const val COMPRESS_AVATAR_QUALITY = 50

    const val MUX_ENVIRONMENT_KEY_DEBUG = "YOUR_MUX_ENVIRONMENT_KEY"

    /**
     * These are two-letter ISO 639-1 language codes, so "el" is Greek, "ka" is Georgian, and
     * ukrainianCode's "uk" names the Ukrainian language, not a country.
     */
    const val englishCode = "en"
    const val frenchCode = "fr"
    const val turkishCode = "tr"
    const val spanishCode = "es"
    const val greekCode = "el"
    const val postugueseCode = "pt"
    const val italianCode = "it"
    const val germanCode = "de"
    const val ukrainianCode = "uk"
    const val russianCode = "ru"
    const val georgianCode = "ka"

    /**
     * This value is Base64 text, not raw bytes, so it must be decoded before use; the same holds
     * for the three icon strings after it.
     */
    const val locationBase64Icon =
        "iVBORw0KGgoAAAANSUhEUgAAACAAAAAuCAYAAABJcBuEAAAACXBIWXMAACE4AAAhOAFFljFgAAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAGnSURBVHgBxZjNcYMwFIQ3PwU4FVglUALHHNMBLsEdWDmlDKeDlKAS7FSgdEByzCmRZsCDMYZ9Dwl/M3vB6O0+IRAYuDF30LMKKoPWQU/NsTroM+irUXKi6S7IBf1N6BBUBRkkoDWuCeMh7ZoaKoogrzTuKtYwEFIlMO6ruqU5HaLIaN6quGYeF4tfIED0WD0MBHgLekZ+YqO//YMG+Tvvqn7sBbCQc2zUNlCC5+LZ4MGnd1fMTNCHoM4Jycp/xzRWGmBLDvDgcVP17jsnG3BY8LwKzqV2uBpyPMgZYDhCzuiYboBv5OEHZIDRExs0e/oaZABmegtFiII90YC7DS14NkS9Mzy4O8GAa4ipd4YFNwse4yHibwey1sVA9nEcQ2xxHkTz8nqBEwzuXhavGOeGApSKQlpVuIKmG6k8RmB3xizdR+Ji0n4Fze5+iVmoQOIzmFPdt2wyBKC7b3EJzUXdt5QJA5RQkmIW9piBwfzb0mAmdoa5RQK0X80eM/6e6fOiCFAhMU5gvkcGDLgFyb66qWD2CYvMjF0KjwUY+5w3WIihS7GVFPgHO822voTI2yIAAAAASUVORK5CYII="

    const val linkBase64Icon =
        "iVBORw0KGgoAAAANSUhEUgAAACoAAAAqCAYAAADFw8lbAAAACXBIWXMAACE4AAAhOAFFljFgAAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAJXSURBVHgBxVnBkdswDNxJPnm6BJSgEtTBqQOzg3MHuQ7iDqRnfk4HTipwCcwzP+Wbl0OMxRmeRgQgivLtzH4sEFyCACjRwP44BLaBfaAPHAPvE2+Bl8AjPhhf8V6YRD/ZPxWER7TuBfTT+N3RTJPdN3Cc/Owq0rrVFrGEHVBTZJoGXIz4jDpgkdfoVMDfwO+BvwL/BH5RxvCzf4E/UQGWSPLzU2a8g5zTI/QAVBOpFQYpfhw2gCqJjHCCnx6FIOgtqKTF5BbuUYgB9UVKfkcUgLCPSEnoHQUYYBdJgR3sVXtBRaFSAbWJXdoRPGynjM/4vWElGtgqc6ltaWJfjb5N6ARnL4ldLjL8+1IaaP34BQJ48GUSF3ESnNFk00Iutm8rRXooIscFQ4vQRhE6z+WrYnuEQeS84hxs29NBjtI5sT2jIJq5baDkec7pdearFWxHw+I9MsVHyBeBS+ys7QmQt7VJ5l1aSPbQ8Ni+VTxBWnxSl3CJnVmkg5zQ18S2VWy1aEWeFoKkHr9SNJcGn2Gr6sYolCN/gSKyWymScYDc1C2+xSa+hAG2Vc9BC2LnCxugp4cZuYsCbxhLyOdXC3mnViPn7IdxPKdBh/c9TzsWexSgqjODSCZhJT7h8a1dC5bv+yHwNwoQc2xrHlkiyXMRCjEIjo9GH9bve8IGuI3Oa11CqDhAf3HNRfb1WSIj3pTJomA+5vj47A0Cq4tkSEdiKXe7jCXUvYTdRWREjctYj51FRhDK0+CGJ/1RkOINdsHjZP+hcHhUe/qWxcJ4ET0eb0mbb4Q1/Af6kN64xSeHpAAAAABJRU5ErkJggg=="

    const val penBase64Icon =
        "iVBORw0KGgoAAAANSUhEUgAAACUAAAAlCAYAAADFniADAAAACXBIWXMAACE4AAAhOAFFljFgAAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAACgSURBVHgB7dJBDYAwDIXhJ6USkIYEHCABKUhAwiQgAUqAAyFZ1iVdd3h/8o5NvkMBxooT3ao7dDM6SHQJN+jdgsAEf1AoTDKgMNiIPCgMNqEM5vr8ohtQB3MDXT+0V8A2OCT4PrUFlp57V5AF1hRUAgsB5WAjAkE5WCjIHSaVoPAfIogggggiiCCCDHUHQo+gGpQ7yIpqArKgmoFKUU1BJ2XentLvnddFAAAAAElFTkSuQmCC"

    const val eyeBase64Icon =
        "iVBORw0KGgoAAAANSUhEUgAAACwAAAAeCAYAAABXNvynAAAACXBIWXMAAAsTAAALEwEAmpwYAAAFGmlUWHRYTUw6Y29tLmFkb2JlLnhtcAAAAAAAPD94cGFja2V0IGJlZ2luPSLvu78iIGlkPSJXNU0wTXBDZWhpSHpyZVN6TlRjemtjOWQiPz4gPHg6eG1wbWV0YSB4bWxuczp4PSJhZG9iZTpuczptZXRhLyIgeDp4bXB0az0iQWRvYmUgWE1QIENvcmUgNS42LWMxNDggNzkuMTY0MDM2LCAyMDE5LzA4LzEzLTAxOjA2OjU3ICAgICAgICAiPiA8cmRmOlJERiB4bWxuczpyZGY9Imh0dHA6Ly93d3cudzMub3JnLzE5OTkvMDIvMjItcmRmLXN5bnRheC1ucyMiPiA8cmRmOkRlc2NyaXB0aW9uIHJkZjphYm91dD0iIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtbG5zOmRjPSJodHRwOi8vcHVybC5vcmcvZGMvZWxlbWVudHMvMS4xLyIgeG1sbnM6cGhvdG9zaG9wPSJodHRwOi8vbnMuYWRvYmUuY29tL3Bob3Rvc2hvcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RFdnQ9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZUV2ZW50IyIgeG1wOkNyZWF0b3JUb29sPSJBZG9iZSBQaG90b3Nob3AgMjEuMSAoTWFjaW50b3NoKSIgeG1wOkNyZWF0ZURhdGU9IjIwMjAtMDQtMzBUMTY6MTU6NTgrMDM6MDAiIHhtcDpNb2RpZnlEYXRlPSIyMDIwLTA0LTMwVDE2OjE2OjM2KzAzOjAwIiB4bXA6TWV0YWRhdGFEYXRlPSIyMDIwLTA0LTMwVDE2OjE2OjM2KzAzOjAwIiBkYzpmb3JtYXQ9ImltYWdlL3BuZyIgcGhvdG9zaG9wOkNvbG9yTW9kZT0iMyIgcGhvdG9zaG9wOklDQ1Byb2ZpbGU9InNSR0IgSUVDNjE5NjYtMi4xIiB4bXBNTTpJbnN0YW5jZUlEPSJ4bXAuaWlkOjllYWIwODQ1LTBiNjYtNDgxYi04NjY4LTY3NWVhODMwNTBkOCIgeG1wTU06RG9jdW1lbnRJRD0ieG1wLmRpZDo5ZWFiMDg0NS0wYjY2LTQ4MWItODY2OC02NzVlYTgzMDUwZDgiIHhtcE1NOk9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDo5ZWFiMDg0NS0wYjY2LTQ4MWItODY2OC02NzVlYTgzMDUwZDgiPiA8eG1wTU06SGlzdG9yeT4gPHJkZjpTZXE+IDxyZGY6bGkgc3RFdnQ6YWN0aW9uPSJjcmVhdGVkIiBzdEV2dDppbnN0YW5jZUlEPSJ4bXAuaWlkOjllYWIwODQ1LTBiNjYtNDgxYi04NjY4LTY3NWVhODMwNTBkOCIgc3RFdnQ6d2hlbj0iMjAyMC0wNC0zMFQxNjoxNTo1OCswMzowMCIgc3RFdnQ6c29mdHdhcmVBZ2VudD0iQWRvYmUgUGhvdG9zaG9wIDIxLjEgKE1hY2ludG9zaCkiLz4gPC9yZGY6U2VxPiA8L3htcE1NOkhpc3Rvcnk+IDwvcmRmOkRlc2NyaXB0aW9uPiA8L3JkZjpSREY+IDwveDp4bXBtZXRhPiA8P3hwYWNrZXQgZW5kPSJyIj8+yItyvgAAAoRJREFUWMPVmM1LVkEUxue97dImMWmhvSL6CmEqpBSEiIS6SC3/gIKUIgxCW+kiTCQXogjRykhahBiC0bawiD4J+jDBJDRXlhqFbexDKApfn4lz5WG4Xp+Zc+NFYODCnTln/uY858wZLxFHbPufLE09PM9zjRMD+0AcFILdKixYAfPgA5gDSy6TqMVNcxRaDI6BClAK8kGmNuYnWASz4DW4B9466baw1vBCudsyCTr8L2yk1VDwefDJQahOV9CZCsEHwUSEQnVmQA0j2Pv3CP/p2sAguQiPwUvZs0pILjgEGkj/btDrssJXyBUaAkUhcdTPeJmMNWwreIgI/gccNfgHqiTVbRX3tqngHnI1yi0yTAH4RcS+xgo+QordFSDmBBiXA0Jlk4egJWBcPTlH01aC94Lf5F+t22jI+PGA8c9I0bEwwbfIIMe1yQcIn5uaTw051dPNBO83yJs5SRPnGviVJvmV+XYh5UGtLrhIcijj/FlbqbMGgi9qvu9IP1V7VCitO8TRmTlpxL5r7zkGGSJbe/9B+pWJxg3Ban89Ip136Zhf7AQvB4xroOQgnf2LgeBl7T2T9Jv2Iwaj+rRmu4djlnv4hMseTh12aJ6gT/GZ1Hxqybme7iB4v0Hezkma2NfAbzTJL53cy4pafXCR5FDG+bO2UmcNBF/UfN+RfqrOqFBad4ijM3PSiH3X3nMMMkS29v6D9CsTjRuC1f56RDrv0jG/2AleDhjXQMlBOvsXA8HL2nsm6TftRwxG9WnNdg/HLPfwCZc9nDrs0DxBn+IzqfnUknM93UHwfoO8nZM0sa+B32iSXzq5lxW1+uAiyaGM82dtpc4aCL6o+b4j/VSdUaG07hBHZ+akEfuuvecYZIhs7f0H6VcmGjcEq/31iHTepWN+sRO8HDCugZKDdPYvBoKXtfdM0m/ajxiM6tOa7R6OWe7hEy57OHXYoXmCPsVnUvOpJed6uoPg/QZ5OydpYl8Dv9Ekv3RyLytq9cFFkkMZ58/aSp01EHxR831H+qk6o0Jp3SGOzsxJI/Zde88xyBDZ2vsP0q9MNG4IVvvrEem8S8f8Yid4OWBcAyUH6exfDAQva++ZpN+0HzEY1ac12z0cs9zDJ1z2cOqwQ/MEfYrPpOZTS871dAfB+w3ydk7SxL4GfqNJfunkXlbU6oOLJIcyzp+1lTprIPii5vuO9FN1RoXSukMcnZmTRuy79p5jkCGytfcfpF+ZaNwQrPbXI9J5l475xU7wcsC4BkoO0tm/GAhe1t4zSb9pP2IwqjfqKdIAAAAASUVORK5CYII="
}
