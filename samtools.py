"""Pileup pipeline that SamWorker runs as: python3 -u samtools.py SAMFILE FASTA SAMTOOLS

Converts SAMFILE to SAMFILE.bam, sorts it to SAMFILE.sorted.bam, indexes that and writes
SAMFILE.sorted.bam.pileup against FASTA. Each step is announced by one line holding the word that
SamWorker matches for its stage icon; samtools' own messages go to standard output too."""
import subprocess
import sys

samfile, fastafile, samtools = sys.argv[1:4]


def step(message, *args):
    print(message)
    code = subprocess.call([samtools] + list(args), stdout=sys.stdout, stderr=subprocess.STDOUT)
    if code != 0:
        print("### Step failed: samtools exited with code %d" % code)
        sys.exit(code)


step("### Converting SAM to BAM...", "view", "-b", "-o", samfile + ".bam", samfile)
step("### Sorting...", "sort", "-o", samfile + ".sorted.bam", samfile + ".bam")
step("### Indexing...", "index", samfile + ".sorted.bam")
step("### Making pileup...", "mpileup", "-B", "-Q", "0", "-f", fastafile,
     "-o", samfile + ".sorted.bam.pileup", samfile + ".sorted.bam")
